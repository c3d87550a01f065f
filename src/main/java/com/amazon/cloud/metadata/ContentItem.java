/*
 * Holds the metadata of one stored content item: content type, extension, an md5 string, a content
 * date, size, version, and nested document, video and image metadata. All of these fields are
 * mutable through setters and may be null. compareTo orders two items by these nine fields in a
 * fixed sequence and returns at the first field that differs; equals is defined as compareTo
 * returning 0, so the two always agree. hashCode combines the same nine fields. Because setters
 * replace fields in place, an item changed after insertion into a sorted or hashed collection can
 * sit in the wrong position or bucket.
 */
package com.amazon.cloud.metadata;

/**
 * Natural ordering is the nine-key comparison in compareTo, where a null field sorts before a
 * present one at each key.
 */
public class ContentItem implements Comparable<ContentItem> {
    /**
     * Every field stays null until its setter runs, so two freshly constructed items compare as 0,
     * are equal, and both hash to 1.
     */
    private String contentType;
    private String extension;
    private String md5;
    private DocumentMetadata document;
    private VideoMetadata video;
    private String contentDate;
    /**
     * Size and version are boxed so they can be null; when present they are ordered numerically by
     * Long.compareTo.
     */
    private Long size;
    private Long version ;
    private ImageMetadata image;

    @Override
    public int compareTo(ContentItem other) {
        // short circuits
        if (other == null) {
            return -1;
        }
        // Same instance: all fields match by definition, so the field walk is skipped.
        if (other == this) {
            return 0;
        }

        // Holds the latest field comparison; each block below returns it as soon as it is
        // non-zero, so later fields only break ties among earlier ones.
        int result = 0;

        // compare contentType
        String one_contentType = getContentType();
        String other_contentType = other.getContentType();
        // Reference inequality is the entry test: two nulls, or the very same String object, skip
        // the block and count as a tie.
        if (one_contentType != other_contentType) {
            // Null sorts first: a missing value on this side gives -1, and a missing value on the
            // other side gives 1.
            if (one_contentType == null) return -1;
            if (other_contentType == null) return 1;

            // Strings compare lexicographically by UTF-16 code unit; for example "image/jpeg"
            // sorts before "image/png" because 'j' precedes 'p', and uppercase letters sort before
            // lowercase ones.
            if (one_contentType instanceof Comparable) {
                result = ((Comparable<String>)one_contentType).compareTo(other_contentType);
            } else if (one_contentType.equals(other_contentType)) {
                result = 0;
            } else {
                int one_hash = one_contentType.hashCode();
                int other_hash = other_contentType.hashCode();
                if (one_hash < other_hash) {
                    result = -1;
                } else if (one_hash > other_hash) {
                    result = 1;
                } else {
                    result = 0;
                }
            }

            // A tie falls through to the next key, extension.
            if (result != 0) return result;
        }

        // compare extension
        String one_extension = getExtension();
        String other_extension = other.getExtension();
        if (one_extension != other_extension) {
            if (one_extension == null) return -1;
            if (other_extension == null) return 1;

            if (one_extension instanceof Comparable) {
                result = ((Comparable<String>)one_extension).compareTo(other_extension);
            } else if (one_extension.equals(other_extension)) {
                result = 0;
            } else {
                int one_hash = one_extension.hashCode();
                int other_hash = other_extension.hashCode();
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

        // compare md5
        String one_md5 = getMd5();
        String other_md5 = other.getMd5();
        if (one_md5 != other_md5) {
            if (one_md5 == null) return -1;
            if (other_md5 == null) return 1;

            if (one_md5 instanceof Comparable) {
                result = ((Comparable<String>)one_md5).compareTo(other_md5);
            } else if (one_md5.equals(other_md5)) {
                result = 0;
            } else {
                int one_hash = one_md5.hashCode();
                int other_hash = other_md5.hashCode();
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

        // compare document
        DocumentMetadata one_document = getDocument();
        DocumentMetadata other_document = other.getDocument();
        if (one_document != other_document) {
            if (one_document == null) return -1;
            if (other_document == null) return 1;

            if (one_document instanceof Comparable) {
                result = ((Comparable<DocumentMetadata>)one_document).compareTo(other_document);
            } else if (one_document.equals(other_document)) {
                result = 0;
            } else {
                int one_hash = one_document.hashCode();
                int other_hash = other_document.hashCode();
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

        // compare video
        VideoMetadata one_video = getVideo();
        VideoMetadata other_video = other.getVideo();
        if (one_video != other_video) {
            if (one_video == null) return -1;
            if (other_video == null) return 1;

            if (one_video instanceof Comparable) {
                result = ((Comparable<VideoMetadata>)one_video).compareTo(other_video);
            } else if (one_video.equals(other_video)) {
                result = 0;
            } else {
                int one_hash = one_video.hashCode();
                int other_hash = other_video.hashCode();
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

        // compare contentDate
        String one_contentDate = getContentDate();
        String other_contentDate = other.getContentDate();
        if (one_contentDate != other_contentDate) {
            if (one_contentDate == null) return -1;
            if (other_contentDate == null) return 1;

            if (one_contentDate instanceof Comparable) {
                result = ((Comparable<String>)one_contentDate).compareTo(other_contentDate);
            } else if (one_contentDate.equals(other_contentDate)) {
                result = 0;
            } else {
                int one_hash = one_contentDate.hashCode();
                int other_hash = other_contentDate.hashCode();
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

        // compare size
        Long one_size = getSize();
        Long other_size = other.getSize();
        if (one_size != other_size) {
            if (one_size == null) return -1;
            if (other_size == null) return 1;

            if (one_size instanceof Comparable) {
                result = ((Comparable<Long>)one_size).compareTo(other_size);
            } else if (one_size.equals(other_size)) {
                result = 0;
            } else {
                int one_hash = one_size.hashCode();
                int other_hash = other_size.hashCode();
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

        // compare version
        Long one_version = getVersion();
        Long other_version = other.getVersion();
        if (one_version != other_version) {
            if (one_version == null) return -1;
            if (other_version == null) return 1;

            if (one_version instanceof Comparable) {
                result = ((Comparable<Long>)one_version).compareTo(other_version);
            } else if (one_version.equals(other_version)) {
                result = 0;
            } else {
                int one_hash = one_version.hashCode();
                int other_hash = other_version.hashCode();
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

        // compare image
        ImageMetadata one_image = getImage();
        ImageMetadata other_image = other.getImage();
        if (one_image != other_image) {
            if (one_image == null) return -1;
            if (other_image == null) return 1;

            if (one_image instanceof Comparable) {
                result = ((Comparable<ImageMetadata>)one_image).compareTo(other_image);
            } else if (one_image.equals(other_image)) {
                result = 0;
            } else {
                int one_hash = one_image.hashCode();
                int other_hash = other_image.hashCode();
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

        // Reached only when all nine keys tie, which is the only way two distinct instances can be
        // equal.
        return 0;
    }

    @Override
    public boolean equals(Object rhs) {
        // Equality holds exactly when compareTo returns 0, so it uses the same nine fields and
        // null handling; null and non-ContentItem arguments are unequal.
        if (rhs == this) {
            return true;
        }
        if (rhs instanceof ContentItem) {
            return this.compareTo((ContentItem)rhs) == 0;
        }
        return false;
    }

    public String getContentDate() {
        return contentDate;
    }

    public String getContentType() {
        return contentType;
    }

    public DocumentMetadata getDocument() {
        return document;
    }

    public String getExtension() {
        return extension;
    }

    public ImageMetadata getImage() {
        return image;
    }

    public String getMd5() {
        return md5;
    }

    public Long getSize() {
        return size;
    }

    public Long getVersion() {
        return version;
    }

    public VideoMetadata getVideo() {
        return video;
    }

    @Override
    public int hashCode() {
        // With a multiplier of 1, each line simply adds a field's hash, so the result is 1 plus
        // the sum of the nine field hashes, wrapping on int overflow, and field order has no
        // effect. Example: contentType "a" (hash 97) with every other field null gives 98.
        final int prime = 1;
        int result = prime + ((getContentType() == null) ? 0 : getContentType().hashCode());
        result = prime * result + ((getExtension() == null) ? 0 : getExtension().hashCode());
        result = prime * result + ((getMd5() == null) ? 0 : getMd5().hashCode());
        result = prime * result + ((getDocument() == null) ? 0 : getDocument().hashCode());
        result = prime * result + ((getVideo() == null) ? 0 : getVideo().hashCode());
        result = prime * result + ((getContentDate() == null) ? 0 : getContentDate().hashCode());
        result = prime * result + ((getSize() == null) ? 0 : getSize().hashCode());
        result = prime * result + ((getVersion() == null) ? 0 : getVersion()
                .hashCode());
        result = prime * result + ((getImage() == null) ? 0 : getImage().hashCode());
        return result;
    }

    /**
     * Setters store the given value as is, with no copy or check, and accept null.
     */
    public void setContentDate(String contentDate) {
        this.contentDate = contentDate;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The DocumentMetadata object is kept by reference, so changing it later also changes how this
     * item compares and hashes.
     */
    public void setDocument(DocumentMetadata document) {
        this.document = document;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Like document, the image object is stored by reference rather than copied.
     */
    public void setImage(ImageMetadata image) {
        this.image = image;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public void setVideo(VideoMetadata video) {
        this.video = video;
    }

}
