/*
 * Draws a sprite either as one frame cut from a strip of equal-width frames in an image region or,
 * when multiFrame is set, as a group of frames described by packed tables in ResourceLoader. paint
 * culls against the viewport's 176x208 window, works out the source rectangle under the frame's
 * transform, clips to the destination, draws with DirectGraphics and then restores a full-screen
 * clip. Multi-frame painting reuses one lazily created child Sprite, reconfiguring it for each
 * frame and calling its own paint. setImageRegion sets frame sizes before single-frame painting,
 * while setSequence and nextFrame step the animation.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    TileMapView              viewport;

    boolean                  multiFrame, animated;
    int                      positionX, positionY;
    int                      offsetX, offsetY;
    private int              regionWidth, regionHeight;
    int                      frameWidth, frameHeight;
    int                      frameIndex;
    private int              imageWidth, imageHeight;
    int                      frames[][];
    Image                    image;

    /**
     * Shared by all sprites: each sequence entry lasts frameStep steps, so with frameStep 2 and a
     * 3-entry sequence, sequenceIndex 0..5 selects entries 0,0,1,1,2,2.
     */
    static int               frameStep = 1;

    private int              frameColumns = 1;
    private int              sequence[];
    private int              transform;
    int              sequenceIndex;
    String name;
    int tag;
    String label;
    private Sprite frameSprite;

    // Maps a frame's transform index to a DirectGraphics transform
    static final int TRANSFORMS[] = new int[] {
        0,
        DirectGraphics.ROTATE_90,
        DirectGraphics.ROTATE_180,
        DirectGraphics.ROTATE_270,
        DirectGraphics.FLIP_HORIZONTAL,
        DirectGraphics.FLIP_VERTICAL
    };

    public void paint(Graphics graphics) {
        if (viewport != null) {
            int x = positionX;
            int y = positionY;
            int w = frameWidth;
            int h = frameHeight;

            // Multi-frame sprites are culled with a fixed 32x32 box whose bottom centre is the
            // position; for example, position (100,80) tests the box from (84,48) to (116,80).
            if (multiFrame) {
                w = 32;
                h = 32;
                x -= w >> 1;
                y -= h;
            }

            // Skips drawing when the box misses the 176x208 screen area at the current scroll.
            if (!intersects(x, y, w, h, viewport.scrollX, viewport.scrollY, 176, 208))
                return;
        }

        if (multiFrame) {
            paintSequence(graphics, sequence, positionX, positionY);

            // Advancing after painting means the step just drawn is the current one.
            if (animated)
                nextFrame();

            return;
        }

        if (image == null)
            return;

        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        // Source x in the untransformed image is the frame's column times its width, plus the
        // region offset.
        int x = frameIndex * frameWidth + offsetX;
        int y = offsetY;
        int w = frameWidth;
        int h = frameHeight;
        int transform = TRANSFORMS[this.transform];

        // Maps the source rectangle into the transformed image's coordinates so the draw position
        // can be shifted to put it at positionX/Y, and 90/270 rotations swap width and height.
        // With FLIP_HORIZONTAL, imageWidth 64, frameWidth 16 and frameIndex 1, x goes from 16 to
        // 64-32=32.
        switch (transform) {
        case DirectGraphics.ROTATE_90:
            w = frameHeight;
            h = frameWidth;
            int tmp = x;
            x = y;
            y = imageWidth - (tmp + frameWidth);
            break;
        case DirectGraphics.ROTATE_180:
            x = imageWidth - (x + frameWidth);
            y = imageHeight - (y + frameHeight);
            break;
        case DirectGraphics.ROTATE_270:
            w = frameHeight;
            h = frameWidth;
            tmp = y;
            y = x;
            x = imageHeight - (tmp + frameHeight);
            break;
        case DirectGraphics.FLIP_HORIZONTAL:
            x = imageWidth - (x + frameWidth);
            break;
        case DirectGraphics.FLIP_VERTICAL:
            y = imageHeight - (y + frameHeight);
            break;
        }

        int anchor = Graphics.TOP | Graphics.LEFT;
        x = positionX - x;
        y = positionY - y;

        int viewX = 0;
        int viewY = 0;

        if (viewport != null) {
            viewX = -viewport.scrollX;
            viewY = -viewport.scrollY;
        }

        // The clip limits drawing to one frame-sized box, so only the chosen frame of the whole
        // image appears.
        graphics.setClip(positionX + viewX, positionY + viewY, w, h);

        dg.drawImage(image, x + viewX, y + viewY, anchor, transform);

        graphics.setClip(0, 0, 176, 208);
    }

    private void paintSequence(Graphics graphics, int sequence[], int x, int y) {
        if (frameSprite == null) {
            frameSprite = new Sprite();
            frameSprite.viewport = viewport;
        }

        // Picks the entry the same way nextFrame does, by dividing the step counter by frameStep.
        int index = sequenceIndex / frameStep;
        int block[] = new int[] {
            sequence[index]
        };

        // High bit set: the entry refers to a group of frames
        if ((block[0] >> 31) != 0) {
            // The low 31 bits index a frame group in ResourceLoader.frameGroups.
            int offset = block[0] & 0x7fffffff;

            block = ResourceLoader.frameGroups[offset];
        }

        for (int i = 0; i < block.length; i++) {
            // Each word packs an 11-bit frame number in bits 20-30 and x and y offsets as 10-bit
            // fields biased by 512, so a field of 512 means no offset.
            int frame = (block[i] >> 20) & 0x7ff;
            int sx = ((block[i] >> 10) & 0x3ff) - 512;
            int sy = (block[i] & 0x3ff) - 512;
            int f1 = 2 * frame;
            // frameInfo holds two ints per frame: the first has the image index in its top byte
            // and two 12-bit source offsets biased by 2048, and the second has the transform index
            // in its top byte and a 12-bit width and height.
            int imageIndex = (ResourceLoader.frameInfo[f1] >> 24) & 0xff;

            frameSprite.image = ResourceLoader.images[imageIndex];

            // A missing image ends the whole group, not just this frame.
            if (frameSprite.image == null)
                return;

            frameSprite.offsetX = ((ResourceLoader.frameInfo[f1] >> 12) & 0xfff) - 2048;
            frameSprite.offsetY     = (ResourceLoader.frameInfo[f1] & 0xfff) - 2048;
            frameSprite.regionWidth = (ResourceLoader.frameInfo[f1 + 1] >> 12) & 0xfff;
            frameSprite.regionHeight = ResourceLoader.frameInfo[f1 + 1] & 0xfff;
            frameSprite.frameWidth = frameSprite.regionWidth;
            frameSprite.frameHeight = frameSprite.regionHeight;
            frameSprite.imageWidth = frameSprite.image.getWidth();
            frameSprite.imageHeight = frameSprite.image.getHeight();
            frameSprite.transform = (ResourceLoader.frameInfo[f1 + 1] >> 24) & 0xff;

            // Centres the frame on the sprite position plus the packed offset; the child is not
            // multiFrame, so its paint takes the single-frame path.
            frameSprite.setPosition(x + sx - (frameSprite.regionWidth >> 1), y + sy - (frameSprite.regionHeight >> 1));
            frameSprite.paint(graphics);
        }
    }

    /**
     * Sets the current Sprite Image.
     */
    public final void setImage(Image image, int frameColumns) {
        this.setImageRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                frameColumns);
    }

    public final void setImageRegion(Image image, int offsetX, int offsetY,
            int spriteWidth, int spriteHeight, int frameColumns)
    {
        this.image = image;

        if (image == null)
            return;

        this.offsetX            = offsetX;
        this.offsetY            = offsetY;
        this.regionWidth        = spriteWidth;
        this.regionHeight       = spriteHeight;
        this.frameColumns       = frameColumns;
        // frameColumns must be nonzero, since zero makes this division throw ArithmeticException.
        this.frameWidth         = regionWidth / frameColumns;
        this.frameHeight        = regionHeight;
        this.imageWidth         = image.getWidth();
        this.imageHeight        = image.getHeight();

        this.setSequence(null);
    }

    public final int nextFrame() {
        // Wraps to zero after the last step of the last entry.
        sequenceIndex = (sequenceIndex + 1 < sequence.length * frameStep) ? sequenceIndex + 1 : 0;

        setFrame(sequence[sequenceIndex / frameStep]);

        return frameIndex;
    }

    public final void setFrame(int frame) {
        // The low byte is the frame column, and bits 16-23 hold an index into TRANSFORMS.
        frameIndex = frame & 0xff;
        transform = (frame >> 16) & 0xff;
    }

    public final void setSequence(int seq[]) {
        // Passing the current array, null included, keeps sequenceIndex unchanged.
        if (this.sequence == seq)
            return;

        if (seq == null) {
            // A null sequence becomes the identity sequence 0..frameColumns-1.
            seq = new int[frameColumns];

            for (int i = 0; i < seq.length; i++)
                seq[i] = i;
        }

        sequenceIndex = 0;

        this.sequence = seq;

        this.setFrame(this.sequence[sequenceIndex]);
    }

    public final void setPosition(int x, int y) {
        this.positionX = x;
        this.positionY = y;
    }

    public static boolean intersects(int rectX1, int rectY1, int rectWidth1,
            int rectHeight1, int rectX2, int rectY2, int rectWidth2,
            int rectHeight2)
    {
        // Comparisons are strict, so rectangles that only share an edge do not intersect.
        return (rectX1 + rectWidth1 > rectX2) && (rectY1 + rectHeight1 > rectY2)
               && (rectX1 < rectX2 + rectWidth2) && (rectY1 < rectY2 + rectHeight2);
    }
}
