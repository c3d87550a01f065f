/*
 * Makes a 600x400 RGB JPEG filled with one colour derived from the name's hashCode, so the same
 * name always gives the same colour.
 */
package com.alnoro.freeprints.workflow.pages.account;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** A small JPEG picture, one colour per name. */
public final class TestPhotos {
    private TestPhotos() {
    }

    public static byte[] jpeg(String name) throws Exception {
        BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // OR-ing 0x404040 sets a high bit in each channel, so every channel is at least 64 and the
        // picture is never near black; the hash's top byte is ignored.
        g.setColor(new Color(name.hashCode() | 0x404040));
        g.fillRect(0, 0, 600, 400);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
