package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player (a device), which no registry serves: it keeps the
 * tune it is given and makes no sound.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    private byte[] data;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
