/*
 * Describes a document by title, an author list and a document version string, all nullable and
 * set through setters. compareTo orders by title, then authors, then documentVersion, returning at
 * the first difference with null sorting first. equals is defined as compareTo returning 0, and
 * hashCode sums the same three field hashes.
 */
package com.amazon.cloud.metadata;

import java.util.List;

/**
 * Suppresses the raw-type warnings raised by the instanceof Comparable tests in compareTo.
 */
@SuppressWarnings("rawtypes")
public class DocumentMetadata implements Comparable<DocumentMetadata> {
    private String title;
    /**
     * The list is stored by reference from setAuthors, so editing it afterwards changes this
     * object's ordering, equality and hash.
     */
    private List<String> authors;
    private String documentVersion;

    @Override
    public int compareTo(DocumentMetadata other) {
        // short circuits
        if (other == null) {
            // A null argument returns -1, so this object sorts before null.
            return -1;
        }
        if (other == this) {
            return 0;
        }

        int result = 0;

        // compare title
        String one_title = getTitle();
        String other_title = other.getTitle();
        // Both null, or the same String object, skip the block and count as a tie.
        if (one_title != other_title) {
            if (one_title == null) return -1;
            if (other_title == null) return 1;

            // Titles compare lexicographically: "Alpha" sorts before "Beta", and "Zeta" sorts
            // before "alpha" because uppercase code units are smaller.
            if (one_title instanceof Comparable) {
                result = ((Comparable<String>)one_title).compareTo(other_title);
            } else if (one_title.equals(other_title)) {
                result = 0;
            } else {
                int one_hash = one_title.hashCode();
                int other_hash = other_title.hashCode();
                if (one_hash < other_hash) {
                    result = -1;
                } else if (one_hash > other_hash) {
                    result = 1;
                } else {
                    result = 0;
                }
            }

            if (result != 0) return result;
        }

        // compare authors
        List<String> one_authors = getAuthors();
        List<String> other_authors = other.getAuthors();
        // Standard lists such as ArrayList are not Comparable, so authors normally reach the
        // equals test, where lists holding the same names in the same order tie.
        if (one_authors != other_authors) {
            if (one_authors == null) return -1;
            if (other_authors == null) return 1;

            if (one_authors instanceof Comparable) {
                result = ((Comparable<List<String>>)one_authors).compareTo(other_authors);
            } else if (one_authors.equals(other_authors)) {
                result = 0;
            } else {
                // List.hashCode depends on element order: ["A","B"] hashes to 3042 and ["B","A"]
                // to 3072, so the first sorts before the second by hash, not by name.
                int one_hash = one_authors.hashCode();
                int other_hash = other_authors.hashCode();
                if (one_hash < other_hash) {
                    result = -1;
                } else if (one_hash > other_hash) {
                    result = 1;
                } else {
                    result = 0;
                }
            }

            if (result != 0) return result;
        }

        // compare documentVersion
        String one_documentVersion = getDocumentVersion();
        String other_documentVersion = other.getDocumentVersion();
        if (one_documentVersion != other_documentVersion) {
            if (one_documentVersion == null) return -1;
            if (other_documentVersion == null) return 1;

            if (one_documentVersion instanceof Comparable) {
                result = ((Comparable<String>)one_documentVersion).compareTo(other_documentVersion);
            } else if (one_documentVersion.equals(other_documentVersion)) {
                result = 0;
            } else {
                int one_hash = one_documentVersion.hashCode();
                int other_hash = other_documentVersion.hashCode();
                if (one_hash < other_hash) {
                    result = -1;
                } else if (one_hash > other_hash) {
                    result = 1;
                } else {
                    result = 0;
                }
            }

            if (result != 0) return result;
        }

        // All three fields tied; equals relies on this to report equality.
        return 0;
    }

    /**
     * Equal exactly when compareTo returns 0; null and non-DocumentMetadata arguments are unequal.
     */
    @Override
    public boolean equals(Object rhs) {
        if (rhs == this) {
            return true;
        }
        if (rhs instanceof DocumentMetadata) {
            return this.compareTo((DocumentMetadata)rhs) == 0;
        }
        return false;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public String getDocumentVersion() {
        return documentVersion;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        // A multiplier of 1 makes this 1 plus the sum of the three field hashes, so title "a" with
        // no authors or version hashes to 98.
        final int prime = 1;
        int result = prime + ((getTitle() == null) ? 0 : getTitle().hashCode());
        result = prime * result + ((getAuthors() == null) ? 0 : getAuthors().hashCode());
        result = prime * result + ((getDocumentVersion() == null) ? 0 : getDocumentVersion().hashCode());
        return result;
    }

    public void setAuthors(List<String> authors) {
        this.authors = authors;
    }

    public void setDocumentVersion(String documentVersion) {
        this.documentVersion = documentVersion;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
