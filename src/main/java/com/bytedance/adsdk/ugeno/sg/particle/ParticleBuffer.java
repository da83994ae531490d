/*
 * Holds one frame of particle data as parallel arrays: index i in every array describes one
 * particle, and count marks how many leading slots are filled.
 */
package com.bytedance.adsdk.ugeno.sg.particle;

final class ParticleBuffer {
    float[] positionX;
    float[] positionY;
    float[] size;
    float[] alpha;
    float[] age;
    int[] emitterIndex;
    int[] tags;
    int count;
    int blendMode;

    /**
     * Reallocates all arrays only when they are missing or too short, and old contents are dropped
     * rather than copied.
     */
    void ensureCapacity(int capacity) {
        if (positionX != null && positionX.length >= capacity) return;
        positionX = new float[capacity];
        positionY = new float[capacity];
        size = new float[capacity];
        alpha = new float[capacity];
        age = new float[capacity];
        emitterIndex = new int[capacity];
        tags = new int[capacity];
    }
}
