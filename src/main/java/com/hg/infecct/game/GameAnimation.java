package com.hg.infecct.game;

/**
 * One running undo effect over a field cell, as GameData.addUndoFx makes it. GameData draws
 * Playfield.mUndoFrames[frameId] over cell (x, y) and advances frameId after every draw,
 * dropping the effect once frameId passes the last frame.
 */
public class GameAnimation {

    /** the field cell, in columns and rows */
    public int x;
    public int y;
    /** the frame to draw next */
    public int frameId;

    /**
     * @param type the kind of effect (GameData passes 6 for undo); nothing reads it, the frames
     *             come from Playfield.mUndoFrames
     * @param frameId the frame to start at
     */
    public GameAnimation(int x, int y, int type, int frameId) {
        this.x = x;
        this.y = y;
        this.frameId = frameId;
    }
}
