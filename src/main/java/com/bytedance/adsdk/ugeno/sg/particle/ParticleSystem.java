/*
 * Simulates up to 600 particles held in fixed parallel arrays, where the live particles are the
 * first count entries. Each update ages, fades and moves the existing particles, drops expired
 * ones by moving the last particle into the gap, then emits new ones for each emitter at its rate
 * through a fractional accumulator. A new particle gets a jittered lifetime, size and speed and a
 * random direction, and starts at a point sampled from the configured shape scaled to the current
 * width and height. copyTo snapshots the live entries into a ParticleBuffer. update does nothing
 * until setSize has given positive dimensions.
 */
package com.bytedance.adsdk.ugeno.sg.particle;

final class ParticleSystem {
    private final ParticleConfig config;
    private final ParticleConfig.ParticleShape shape;
    private final ParticleConfig.ParticleEmitter[] emitters;

    /**
     * Fixed capacity of 600 per array; indices from 0 up to count hold live particles.
     */
    private final float[] positionX = new float[600];
    private final float[] positionY = new float[600];
    private final float[] velocityX = new float[600];
    private final float[] velocityY = new float[600];
    private final float[] age = new float[600];
    private final float[] lifetime = new float[600];
    private final float[] size = new float[600];
    private final float[] alpha = new float[600];
    private final float[] alphaStep = new float[600];
    private final int[] emitterIndex = new int[600];
    /**
     * One slot per emitter, holding the fractional particles owed but not yet spawned.
     */
    private final float[] emitAccumulator;
    private int count;
    private int width;
    private int height;
    private int seed;

    ParticleSystem(ParticleConfig config) {
        this.config = config;
        this.shape = config.getShape();
        this.emitters = config.getEmitters().toArray(new ParticleConfig.ParticleEmitter[0]);
        this.emitAccumulator = new float[emitters.length];
        // The xorshift state must be nonzero, because a zero state would produce zero forever;
        // hence the fallback constant.
        int value = (int) (System.nanoTime() ^ System.identityHashCode(this));
        if (value == 0) {
            value = 0x1234ABCD;
        }
        seed = value;
    }

    /**
     * Existing particles are advanced before emitting, so particles born this step start at age 0
     * at their spawn point.
     */
    void update(float dt) {
        if (width <= 0 || height <= 0 || emitters.length == 0) {
            return;
        }
        updateParticles(dt);
        emit(dt);
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Capacity 600 means every live particle fits. Only the first count entries and six of the
     * fields are copied; count tells the reader where valid data ends.
     */
    void copyTo(ParticleBuffer buffer) {
        int limit = count;
        buffer.ensureCapacity(600);
        buffer.count = limit;
        System.arraycopy(positionX, 0, buffer.positionX, 0, limit);
        System.arraycopy(positionY, 0, buffer.positionY, 0, limit);
        System.arraycopy(size, 0, buffer.size, 0, limit);
        System.arraycopy(alpha, 0, buffer.alpha, 0, limit);
        System.arraycopy(age, 0, buffer.age, 0, limit);
        System.arraycopy(emitterIndex, 0, buffer.emitterIndex, 0, limit);
        buffer.blendMode = shape.blendMode;
    }

    /**
     * Example: a rate of 30 with dt 1/60 adds 0.5 per call, so one particle spawns every second
     * call. When the arrays are full, the accumulator is zeroed so particles do not burst out once
     * space frees up.
     */
    private void emit(float dt) {
        ParticleConfig.ParticleEmitter[] emitterArray = emitters;
        float[] accumulator = emitAccumulator;
        for (int i = 0; i < emitterArray.length; i++) {
            ParticleConfig.ParticleEmitter emitter = emitterArray[i];
            if (emitter.rate <= 0.0f) {
                continue;
            }
            accumulator[i] += emitter.rate * dt;
            while (accumulator[i] >= 1.0f && count < 600) {
                accumulator[i] -= 1.0f;
                spawnParticle(i, emitter);
            }
            if (count >= 600) {
                accumulator[i] = 0.0f;
            }
        }
    }

    /**
     * Callers guarantee count is below 600. Lifetime is clamped to at least 0.01, and size and
     * speed to at least zero.
     */
    private void spawnParticle(int emitterIndex, ParticleConfig.ParticleEmitter emitter) {
        int index = count;
        count++;

        float itemLife = jitter(emitter.lifetime, emitter.lifetimeJitter);
        if (itemLife < 0.01f) {
            itemLife = 0.01f;
        }
        float itemSize = jitter(emitter.size, emitter.sizeJitter);
        if (itemSize < 0.0f) {
            itemSize = 0.0f;
        }
        float itemSpeed = jitter(emitter.speed, emitter.speedJitter);
        if (itemSpeed < 0.0f) {
            itemSpeed = 0.0f;
        }
        // The base direction is uniform over a full circle. Spread then adds a further offset
        // within plus or minus half the spread; for example, 90 degrees adds between -45 and +45
        // degrees.
        float angle = nextRandom() * ((float) Math.PI * 2.0f);
        float spread = (float) Math.toRadians(emitter.spread);
        if (spread > 0.0f) {
            angle += (nextRandom() - 0.5f) * spread;
        }
        // Example: an alphaJitter of 0.3 gives a starting alpha in (0.7, 1].
        float startAlpha = 1.0f - (emitter.alphaJitter > 0.0f ? nextRandom() * emitter.alphaJitter : 0.0f);
        if (startAlpha < 0.0f) {
            startAlpha = 0.0f;
        }

        age[index] = 0.0f;
        lifetime[index] = itemLife;
        size[index] = itemSize;
        velocityX[index] = (float) Math.cos(angle) * itemSpeed;
        velocityY[index] = (float) Math.sin(angle) * itemSpeed;
        alpha[index] = startAlpha;
        alphaStep[index] = emitter.alphaStep;
        this.emitterIndex[index] = emitterIndex;
        initPosition(index);
    }

    /**
     * Returns a value uniform in [base - range, base + range); for example, base 2 and range 0.5
     * give [1.5, 2.5).
     */
    private float jitter(float base, float jitterRange) {
        return jitterRange <= 0.0f ? base : base + (nextRandom() * 2.0f - 1.0f) * jitterRange;
    }

    // Xorshift generator returning a value in [0, 1)
    private float nextRandom() {
        int value = seed;
        value ^= value << 13;
        value ^= value >>> 17;
        value ^= value << 5;
        // Guards against the state ever becoming zero, after which every later value would be
        // zero.
        if (value == 0) {
            value = 0x9E3779B9;
        }
        seed = value;
        // Keeps the top 24 bits and scales by 2^-24, which fits exactly in a float's mantissa and
        // stays below 1.
        return (value >>> 8) * (1.0f / (1 << 24));
    }

    /**
     * After a removal, i is not advanced because the former last particle now sits at i and still
     * needs its update. A particle whose alpha reaches zero is removed before its lifetime ends,
     * and positive alpha steps are capped at 1.
     */
    private void updateParticles(float dt) {
        int i = 0;
        while (i < count) {
            float nextAge = age[i] + dt;
            if (nextAge >= lifetime[i]) {
                removeParticle(i);
                continue;
            }

            float nextAlpha = alpha[i] + alphaStep[i] * dt;
            if (nextAlpha <= 0.0f) {
                removeParticle(i);
                continue;
            }
            if (nextAlpha > 1.0f) {
                nextAlpha = 1.0f;
            }

            age[i] = nextAge;
            alpha[i] = nextAlpha;
            positionX[i] += velocityX[i] * dt;
            positionY[i] += velocityY[i] * dt;
            i++;
        }
    }

    // Removes a particle by moving the last one into its slot
    private void removeParticle(int index) {
        // count is decremented first, so lastIndex is the final live slot. Particle order is not
        // preserved.
        int lastIndex = --count;
        if (index != lastIndex) {
            positionX[index] = positionX[lastIndex];
            positionY[index] = positionY[lastIndex];
            velocityX[index] = velocityX[lastIndex];
            velocityY[index] = velocityY[lastIndex];
            age[index] = age[lastIndex];
            lifetime[index] = lifetime[lastIndex];
            size[index] = size[lastIndex];
            alpha[index] = alpha[lastIndex];
            alphaStep[index] = alphaStep[lastIndex];
            emitterIndex[index] = emitterIndex[lastIndex];
        }
    }

    private void initPosition(int index) {
        // The shape's scales map the view's width and height to the spawn area's size and center;
        // negative sizes are clamped to zero.
        float itemWidth = shape.widthScale.scale(width);
        float itemHeight = shape.heightScale.scale(height);
        itemWidth = itemWidth < 0.0f ? 0.0f : itemWidth;
        itemHeight = itemHeight < 0.0f ? 0.0f : itemHeight;
        float centerX = shape.centerX.scale(width);
        float centerY = shape.centerY.scale(height);
        float left = centerX - itemWidth * 0.5f;
        float top = centerY - itemHeight * 0.5f;
        int kind = shape.kind;
        int mode = shape.mode;

        // Rectangle area, or its outline when mode is 1
        if (kind == 2) {
            if (mode == 1) {
                placeParticle(index, left, top, itemWidth, itemHeight);
                return;
            }
            positionX[index] = left + nextRandom() * itemWidth;
            positionY[index] = top + nextRandom() * itemHeight;
            return;
        }

        // Ellipse area, or its outline when mode is 1
        if (kind == 3 || kind == 4) {
            float itemAngle = nextRandom() * ((float) Math.PI * 2.0f);
            // Taking the square root of a uniform value spreads points evenly over the ellipse's
            // area; without it they would cluster at the center. Mode 1 keeps the radius at 1,
            // which puts points on the outline.
            float radiusScale = mode == 1 ? 1.0f : (float) Math.sqrt(nextRandom());
            positionX[index] = centerX + (float) Math.cos(itemAngle) * itemWidth * 0.5f * radiusScale;
            positionY[index] = centerY + (float) Math.sin(itemAngle) * itemHeight * 0.5f * radiusScale;
            return;
        }

        // Horizontal line through the center
        if (kind == 1) {
            positionX[index] = left + nextRandom() * itemWidth;
            positionY[index] = centerY;
            return;
        }

        // Any other kind emits every particle from the center point.
        positionX[index] = centerX;
        positionY[index] = centerY;
    }

    // Picks a uniformly distributed point on the rectangle's perimeter
    private void placeParticle(int index, float left, float top, float width, float height) {
        // Walks the perimeter clockwise from the top-left: top edge, right edge, bottom edge
        // leftward, then left edge upward. Example: width 100 and height 50 give a perimeter of
        // 300; offset 120 lands on the right edge at top + 20, and offset 200 lands on the bottom
        // edge at left + 50.
        float perimeter = (width + height) * 2.0f;
        // A zero perimeter means a zero-size rectangle, whose top-left corner equals its center.
        if (perimeter <= 0.0f) {
            positionX[index] = left;
            positionY[index] = top;
            return;
        }

        float offset = nextRandom() * perimeter;
        if (offset < width) {
            positionX[index] = left + offset;
            positionY[index] = top;
        } else if (offset < width + height) {
            positionX[index] = left + width;
            positionY[index] = top + (offset - width);
        } else if (offset < width * 2.0f + height) {
            positionX[index] = left + width - (offset - width - height);
            positionY[index] = top + height;
        } else {
            positionX[index] = left;
            positionY[index] = top + height - (offset - width * 2.0f - height);
        }
    }

    ParticleConfig.ParticleEmitter[] getEmitters() {
        return emitters;
    }

    ParticleConfig getConfig() {
        return config;
    }
}
