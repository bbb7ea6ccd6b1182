// An animated sprite instance with up to 8 child parts drawn on top of it at the same anchor.
public final class Actor {
    /**
     * Passed to Draw.drawRegion, which shifts clipped pieces by the matching edge of each
     * transform.
     */
    private static final int TRANS_NONE = 0;
    private static final int TRANS_MIRROR = 2;

    public int x, y;
    public boolean mirrored;
    public boolean enabled; // set on composite characters; no effect
    public boolean animationEnded; // the last one-shot animation has ended
    public final Actor[] children = new Actor[8];
    public final Sprite sprite;

    private int anim = -1;
    private int frame;
    private int time;
    private short palette = -1;
    private Resource[] images; // per module, for the current animation and palette
    private boolean stale = true;

    public Actor(short id) {
        sprite = Sprite.get(id);
    }

    /**
     * Always restarts at frame 0 and forces a reload, even for the animation already playing.
     */
    public void setAnimation(int anim, boolean unused, boolean unused2) {
        this.anim = anim;
        frame = 0;
        time = 0;
        animationEnded = false;
        stale = true;
    }

    // -1 = the sprite's own colours, p >= 0 = palette set p + 1.
    public void setPalette(short p) {
        // The same palette set again keeps the loaded images.
        if (p != palette) {
            palette = p;
            stale = true;
        }
    }

    public void setLayer(int slot, int anim, boolean unused) {
        if (children[slot] == null) {
            children[slot] = new Actor(sprite.id);
        }
        children[slot].setAnimation(anim, false, true);
    }

    public void attach(int slot, Actor child) {
        // Re-attaching the same child keeps its images; any other previous child is released.
        if (children[slot] != null && children[slot] != child) {
            children[slot].release();
        }
        children[slot] = child;
    }

    // Removes and releases a child, e.g. one already drawn into a page image.
    public void detach(int slot) {
        if (children[slot] != null) {
            children[slot].release();
            children[slot] = null;
        }
    }

    // Advances the animation by Timer.delta and (re)loads images, here and in the children.
    public void refresh() {
        // A stale actor loads its images this call and only starts advancing on the next.
        if (stale) {
            loadImages();
        } else if (hasAnimation()) {
            advance();
        }
        for (int i = 0; i < children.length; i++) {
            if (children[i] != null) {
                children[i].refresh();
            }
        }
    }

    private boolean hasAnimation() {
        return anim >= 0 && anim < sprite.animations.length && sprite.animations[anim].length > 0;
    }

    private void advance() {
        int[][] frames = sprite.animations[anim];
        time += Timer.delta;
        // Durations share Timer.delta's units. A frame of duration 0 holds until setAnimation. A
        // large delta can step over several frames, and the remainder stays in time.
        while (frames[frame][1] > 0 && time >= frames[frame][1]) {
            time -= frames[frame][1];
            if (frame + 1 < frames.length) {
                frame++;
            } else if (frames[frame][2] != 0) {
                frame = 0;
            } else {
                animationEnded = true;
                time = 0;
                return;
            }
        }
    }

    private void loadImages() {
        Resource[] old = images;
        images = null;
        if (hasAnimation()) {
            images = new Resource[sprite.moduleCount()];
            short[] set = null;
            // Palette p uses set p + 1, so set 0 is never picked here. A p beyond the sprite's
            // sets keeps the sprite's own colours.
            if (palette >= 0 && palette + 1 < sprite.palettes.length) {
                set = sprite.palettes[palette + 1];
            }
            int[][] frames = sprite.animations[anim];
            for (int f = 0; f < frames.length; f++) {
                for (int p = 0; p < frames[f][0]; p++) {
                    // Pieces are 3 shorts (module, dx, dy) starting at offset frames[f][3]. Each
                    // module of the animation is loaded once, whichever frames use it.
                    int m = sprite.pieces[frames[f][3] + 3 * p];
                    if (images[m] == null) {
                        int id = sprite.modules[5 * m];
                        if (set != null && set[m] > 0) {
                            // A zero or negative entry keeps the module's own colours.
                            id |= set[m] << 16;
                        }
                        images[m] = ResourceLoader.load(id, 1);
                    }
                }
            }
        }
        // The previous images are released only after the new set is requested, so an image used
        // by both sets is requested again before it is released.
        free(old);
        stale = false;
    }

    private static void free(Resource[] images) {
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null) {
                    ResourceLoader.release(images[i].id);
                }
            }
        }
    }

    public void render(boolean unused) {
        draw(x, y, mirrored, unused);
    }

    // Draws at (x, y), children after in slot order at the same anchor.
    public void draw(int x, int y, boolean mirror, boolean unused) {
        if (stale) {
            loadImages();
        }
        if (images != null) {
            // images is non-null only after loadImages found a valid animation, and setAnimation
            // forces a reload, so anim and frame index valid entries.
            int[] f = sprite.animations[anim][frame];
            short[] pieces = sprite.pieces;
            short[] modules = sprite.modules;
            for (int p = f[3]; p < f[3] + 3 * f[0]; p += 3) {
                int m = 5 * pieces[p];
                int w = modules[m + 3];
                int h = modules[m + 4];
                // Mirroring flips the piece about the anchor: dx 5 with w 10 covers 5..15, and
                // mirrored it covers -15..-5.
                int dx = mirror ? -pieces[p + 1] - w : pieces[p + 1];
                Draw.drawRegion(images[pieces[p]], modules[m + 1], modules[m + 2], w, h,
                        mirror ? TRANS_MIRROR : TRANS_NONE, x + dx, y + pieces[p + 2]);
            }
        }
        for (int i = 0; i < children.length; i++) {
            if (children[i] != null) {
                // Children use the parent's anchor and mirroring, not their own x, y or mirrored.
                children[i].draw(x, y, mirror, unused);
            }
        }
    }

    // Frees the images of this actor and its children; refresh() or draw() loads them again.
    public Actor release() {
        free(images);
        images = null;
        stale = true;
        for (int i = 0; i < children.length; i++) {
            if (children[i] != null) {
                children[i].release();
            }
        }
        // Always null, so a caller can clear its field with field = actor.release().
        return null;
    }

    // Called before refresh() when resuming; actors are never hidden.
    public void setVisible(boolean visible) {
    }

    // Absolute edges of the sprite's bounds at (x, y), in either orientation.
    public int rightEdge() {
        // Mirrored, the sprite's left offset becomes the right edge: x 100, left -10, width 30
        // give 110 mirrored and 120 unmirrored.
        return mirrored ? x - sprite.left : x + sprite.left + sprite.width;
    }

    public int leftEdge() {
        return mirrored ? x - sprite.left - sprite.width : x + sprite.left;
    }

    public int topEdge() {
        return y + sprite.top;
    }

    public int bottomEdge() {
        return y + sprite.top + sprite.height;
    }

    // Customisation options are animation numbers.
    public int getAnimIndex(int option) {
        return option;
    }
}
