/*
 * Provides static helpers that feed tracked samples into a PositionFilter and fit curves to
 * sampled values. applySample takes a TrackSample and its history down one of two paths, chosen by
 * useModernPath. fitPolynomial solves a least-squares polynomial fit through QR decomposition,
 * estimateCurvature reduces paired arrays to one signed value, and recordSample reuses TimedValue
 * slots.
 */
package smoothing;

import geometry.Vector2Math;

import java.util.List;

import kotlin.collections.ArraysKt;

import logging.Logger;

import tracking.SampleFlags;
import tracking.TrackSample;
import tracking.TrackSegment;

public abstract class CurveFitting {
    /**
     * Read through getEnabled when a PositionFilter is built; true makes both axis filters use
     * Impulse instead of Lsq2.
     */
    private static boolean enabled;
    /**
     * Selects applySampleModern over applySampleLegacy.
     */
    private static boolean useModernPath = true;

    public static final float computeCurvature(float[] timestamps, float[] transposedMat, int amountOfCurves, boolean deltaValues) {
        return estimateCurvature(timestamps, transposedMat, amountOfCurves, deltaValues);
    }

    public static final void storeDataPoint(TimedValue[] accumulationValues, int index, long timestamp, float value) {
        recordSample(accumulationValues, index, timestamp, value);
    }

    public static final void applySample(PositionFilter filter, TrackSample sample) {
        if (useModernPath) {
            applySampleModern(filter, sample);
        } else {
            applySampleLegacy(filter, sample);
        }
    }

    /**
     * Rebuilds positions from deltas. On a start sample the limit is set to the sample's position,
     * and each later point moves the limit by its offset from the point before, so the filter
     * receives the limit and not the raw positions. For example, on one axis a limit of 100 and a
     * previous position of 5 followed by a point at 7 give a delta of 2, so the filter gets 102.
     */
    private static final void applySampleLegacy(PositionFilter filter, TrackSample sample) {
        if (SampleFlags.isStart(sample)) {
            filter.setLimit(sample.getPosition());
            filter.reset();
        }
        long previousPosition = sample.getPreviousPosition();
        List points = sample.getHistory();
        int l = points.size();
        for (int i = 0; i < l; i++) {
            TrackSegment trackSegment = (TrackSegment) points.get(i);
            long delta = Vector2Math.minus(trackSegment.getPosition(), previousPosition);
            previousPosition = trackSegment.getPosition();
            filter.setLimit(Vector2Math.plus(filter.getLimit(), delta));
            filter.addSample(trackSegment.getTimestamp(), filter.getLimit());
        }
        long delta = Vector2Math.minus(sample.getPosition(), previousPosition);
        filter.setLimit(Vector2Math.plus(filter.getLimit(), delta));
        filter.addSample(sample.getTimestamp(), filter.getLimit());
    }

    /**
     * Feeds original positions straight into the filter, the history points first and then the
     * sample itself. An end sample adds nothing and only decides whether to reset: for example, an
     * end at 150 after a last timestamp of 100 is 50 later, which is above 40, so the filter is
     * cleared.
     */
    private static final void applySampleModern(PositionFilter filter, TrackSample sample) {
        if (SampleFlags.isStart(sample)) {
            filter.reset();
        }
        if (!SampleFlags.isEnd(sample)) {
            List points = sample.getHistory();
            int l = points.size();
            for (int i = 0; i < l; i++) {
                TrackSegment trackSegment = (TrackSegment) points.get(i);
                filter.addSample(trackSegment.getTimestamp(), trackSegment.getOriginalPosition());
            }
            filter.addSample(sample.getTimestamp(), sample.getOriginalPosition());
        }
        // A long pause before the final sample invalidates the collected data
        if (SampleFlags.isEnd(sample) && sample.getTimestamp() - filter.getLastTimestamp() > 40L) {
            filter.reset();
        }
        // Runs after any reset, so the next end sample measures its gap from this sample and not
        // from 0.
        filter.setLastTimestamp(sample.getTimestamp());
    }

    /**
     * Walks the pairs from the last index down to 1 and skips any pair with equal transposedMat
     * values, so the slope never divides by zero. Each slope is blended into cumSum, the first
     * pair is halved, and the result is the signed square root of twice cumSum. With
     * amountOfCurves 2, timestamps {0, 4} and transposedMat {2, 0}: the slope is 4 / -2 = -2,
     * cumSum becomes -4 and is halved to -2, and the result is -2. With amountOfCurves 1 the loop
     * never runs and 0 is returned, while 0 reads index -1 and throws.
     */
    private static final float estimateCurvature(float[] timestamps, float[] transposedMat, int amountOfCurves, boolean deltaValues) {
        int last = amountOfCurves - 1;
        float term = transposedMat[last];
        float cumSum = 0.0f;
        int i = last;
        while (i > 0) {
            int previous = i - 1;
            float previousTerm = transposedMat[previous];
            if (term != previousTerm) {
                float slope = (deltaValues ? -timestamps[previous] : timestamps[i] - timestamps[previous]) / (term - previousTerm);
                cumSum += (slope - Math.signum(cumSum) * (float) Math.sqrt(2 * Math.abs(cumSum))) * Math.abs(slope);
                if (i == last) {
                    cumSum *= 0.5f;
                }
            }
            i--;
            term = previousTerm;
        }
        float result = Math.signum(cumSum) * (float) Math.sqrt(2 * Math.abs(cumSum));
        return result;
    }

    /**
     * Runs over the length of a, so b must be at least as long.
     */
    private static final float dotProduct(float[] a, float[] b) {
        int i = 0;
        int length = a.length;
        float aSum = 0.0f;
        while (i < length) {
            aSum += a[i] * b[i];
            i++;
        }
        return aSum;
    }

    public static final boolean getEnabled() {
        return enabled;
    }

    public static final float[] fitPolynomial(float[] timestamps, float[] transposedMat, int amountOfEntries, int degree, float[] matrixAndH) {
        if (degree < 1) {
            Logger.reportFailure("The degree must be at positive integer");
        }
        if (amountOfEntries == 0) {
            Logger.reportFailure("At least one point must be provided");
        }
        // A fit uses at most one power fewer than the number of points, so 3 points at degree 5
        // are fitted at degree 2.
        int maxDegree = degree >= amountOfEntries ? amountOfEntries - 1 : degree;
        int columns = maxDegree + 1;
        float[][] tmpArray = new float[columns][];
        for (int row = 0; row < columns; row++) {
            tmpArray[row] = new float[amountOfEntries];
        }
        for (int entry = 0; entry < amountOfEntries; entry++) {
            tmpArray[0][entry] = 1.0f;
            for (int row = 1; row < columns; row++) {
                tmpArray[row][entry] = tmpArray[row - 1][entry] * timestamps[entry];
            }
        }
        float[][] q = new float[columns][];
        for (int row = 0; row < columns; row++) {
            q[row] = new float[amountOfEntries];
        }
        float[][] r = new float[columns][];
        for (int row = 0; row < columns; row++) {
            r[row] = new float[columns];
        }
        // Gram-Schmidt orthonormalisation of the powers of the timestamps
        for (int row = 0; row < columns; row++) {
            float[] tmpVector = q[row];
            ArraysKt.copyInto(tmpArray[row], tmpVector, 0, 0, amountOfEntries);
            for (int other = 0; other < row; other++) {
                float[] otherVector = q[other];
                float aTmpLength = dotProduct(tmpVector, otherVector);
                for (int entry = 0; entry < amountOfEntries; entry++) {
                    tmpVector[entry] -= otherVector[entry] * aTmpLength;
                }
            }
            float length = (float) Math.sqrt(dotProduct(tmpVector, tmpVector));
            // The floor keeps the division below finite when a column is nearly dependent on
            // earlier ones, as happens with repeated timestamps.
            if (length < 1.0E-6f) {
                length = 1.0E-6f;
            }
            float inverse = 1.0f / length;
            for (int entry = 0; entry < amountOfEntries; entry++) {
                tmpVector[entry] *= inverse;
            }
            float[] tmpVectorTwo = r[row];
            for (int column = 0; column < columns; column++) {
                tmpVectorTwo[column] = column < row ? 0.0f : dotProduct(tmpVector, tmpArray[column]);
            }
        }
        // Back substitution
        for (int row = maxDegree; -1 < row; row--) {
            float s = dotProduct(q[row], transposedMat);
            float[] tmpVector2 = r[row];
            int next = row + 1;
            if (next <= maxDegree) {
                int column = maxDegree;
                while (true) {
                    s -= tmpVector2[column] * matrixAndH[column];
                    if (column == next) {
                        break;
                    }
                    column--;
                }
            }
            // Each coefficient is stored as soon as it is known, because the lower rows read the
            // higher ones back from matrixAndH.
            matrixAndH[row] = s / tmpVector2[row];
        }
        return matrixAndH;
    }

    /**
     * Overwrites the TimedValue at index when one exists and allocates a new one only for an empty
     * slot, so a reused array keeps its objects; index must lie within the array.
     */
    private static final void recordSample(TimedValue[] accumulationValues, int index, long timestamp, float value) {
        TimedValue tmpInput = accumulationValues[index];
        if (tmpInput == null) {
            accumulationValues[index] = new TimedValue(timestamp, value);
        } else {
            tmpInput.setTime(timestamp);
            tmpInput.setValue(value);
        }
    }
}
