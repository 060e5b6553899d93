/*
 * Rounds the sharp corners of a shape as a path modifier driven by an animated radius.
 * modifyShape() treats a vertex as a sharp corner when the previous entry's b() and c() points
 * equal its own a() point. It cuts each such corner at two points along its edges and joins them
 * with a curve; other vertices are copied across. expandShape() first counts the output size with
 * the same test, so the two loops must stay in step. The output ShapeData is cached and rewritten
 * on each call. Radius changes invalidate the drawable and reach every listener added through
 * addUpdateListener().
 */
package zenbezo;

import android.graphics.PointF;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.CubicCurveData;

import java.util.ArrayList;
import java.util.List;

import keyframe.BaseAnimation;
import layer.BaseLayer;
import shapemodel.RoundedCornersModel;
import shapemodel.ShapeData;

public class RoundedCorners implements PathModifier, BaseAnimation.AnimationListener {

    private final String name;
    private final LottieDrawable drawable;
    private final BaseAnimation radiusAnimation;

    /**
     * Reused output whose vertex list is reallocated only when the needed count changes, so its
     * contents must be read before the next modifyShape() call.
     */
    private ShapeData outputShape;

    public RoundedCorners(LottieDrawable drawable, BaseLayer layer, RoundedCornersModel supplier) {
        this.drawable = drawable;
        name = supplier.getName();
        
        radiusAnimation = supplier.getCornerRadius().createAnimation();
        layer.addAnimation(radiusAnimation);
        radiusAnimation.addUpdateListener(this);
    }

    /**
     * Floor division for ints: floorDiv(-1, 5) gets 0 from p / q, then, because the signs differ
     * and 0*5 != -1, steps down to -1.
     */
    private static int floorDiv(int p, int q) {
        int div = p / q;
        return (p ^ q) < 0 && div * q != p ? --div : div;
    }

    /**
     * For positive m the result lies in [0, m); floorMod(-1, 5) = -1 - (-1*5) = 4, which wraps
     * index -1 to the last vertex.
     */
    private static int floorMod(int x, int m) {
        return x - floorDiv(x, m) * m;
    }

    private ShapeData expandShape(ShapeData sourceShape) {
        List<CubicCurveData> vertices = sourceShape.getVertices();
        boolean closed = sourceShape.isClosed();
        int points = 0;
        CubicCurveData vertex;
        CubicCurveData lastVertex;
        PointF lastOut;
        PointF lastIn;
        PointF vertexCoordinate;
        boolean duplicateOfLast;

        // Counting backwards gives the same total as the forward loop in modifyShape().
        for (int i = vertices.size() - 1; i >= 0; i--) {
            vertex = vertices.get(i);
            lastVertex = vertices.get(floorMod(i - 1, vertices.size()));

            lastOut = (i == 0 && !closed) ? sourceShape.getInitialPoint() : lastVertex.c();
            lastIn = (i == 0 && !closed) ? lastOut : lastVertex.b();
            vertexCoordinate = vertex.a();
            // Same test as in modifyShape(); for an open shape the first and last vertices are
            // never doubled.
            duplicateOfLast = lastIn.equals(lastOut) && vertexCoordinate.equals(lastOut) && !(!sourceShape.isClosed() && (i == 0 || i == vertices.size() - 1));

            if (duplicateOfLast) {
                // A corner without control points becomes two vertices.
                points += 2;
            } else {
                points += 1;
            }
        }

        // E.g. a closed square with four sharp vertices needs 8 entries, so the first call
        // allocates 8 blank CubicCurveData and later calls for the same square reuse them.
        if (outputShape == null || outputShape.getVertices().size() != points) {
            List<CubicCurveData> newVertices = new ArrayList<>(points);
            for (int i = 0; i < points; i++) {
                newVertices.add(new CubicCurveData());
            }
            outputShape = new ShapeData(new PointF(), false, newVertices);
        }
        // Set on every call because a reused shape may still hold the value from another input.
        outputShape.setClosed(closed);
        return outputShape;
    }

    @Override
    public void onValueChanged() {
        drawable.invalidateSelf();
    }

    @Override
    public void setContents(List contentsBefore, List contentsAfter) {
        // Do nothing.
    }

    @Override
    public void addUpdateListener(BaseAnimation.AnimationListener listener) {
        // ShapePath registers itself here, so a radius change reaches its onValueChanged() and
        // clears its cached path.
        radiusAnimation.addUpdateListener(listener);
    }

    public BaseAnimation getRadiusAnimation() {
        return radiusAnimation;
    }

    @Override
    public ShapeData modifyShape(ShapeData shape) {
        List<CubicCurveData> vertices = shape.getVertices();

        // Each corner without control points is replaced by two vertices joined by a curve.
        if (vertices.size() <= 2) {
            return shape;
        }

        // Shapes of two or fewer vertices and a radius of exactly 0 both return the input
        // unchanged and leave outputShape untouched.
        float radius = (Float) radiusAnimation.getValue();
        if (radius == 0f) {
            return shape;
        }

        ShapeData expandedShape = expandShape(shape);
        // The start point is copied from the input first; only a sharp first vertex overwrites it
        // below.
        expandedShape.setInitialPoint(shape.getInitialPoint().x, shape.getInitialPoint().y);

        List<CubicCurveData> expandedVertices = expandedShape.getVertices();
        boolean closed = shape.isClosed();

        CubicCurveData vertex;
        CubicCurveData lastVertex;
        CubicCurveData secondLastVertex;

        PointF p0, p1, p2, lastOut, vertexIn, vertexCoordinate, lastCoordinate, vertexOut;

        boolean duplicateOfLast;
        float distanceToPreviousVertex;
        float distanceToNextVertex;
        CubicCurveData previousVertexOutputPoint;
        CubicCurveData vertexOutputPoint;

        // Position in expandedVertices; it advances by 2 for a sharp corner and by 1 otherwise,
        // matching the count from expandShape().
        int expandedVertexIndex = 0;

        for (int i = 0; i < vertices.size(); i++) {
            vertex = vertices.get(i);
            lastVertex = vertices.get(floorMod(i - 1, vertices.size()));
            secondLastVertex = vertices.get(floorMod(i - 2, vertices.size()));

            // For the first vertex of an open shape the initial point takes the place of the previous vertex.
            lastOut = (i == 0 && !closed) ? shape.getInitialPoint() : lastVertex.c();
            vertexIn = (i == 0 && !closed) ? lastOut : lastVertex.b();
            vertexCoordinate = vertex.a();
            // p0, the far end of the incoming edge, is read through c() of the entry two places
            // back, wrapping like lastVertex.
            lastCoordinate = secondLastVertex.c();
            vertexOut = vertex.c();
            duplicateOfLast = !(!shape.isClosed() && (i == 0 || i == vertices.size() - 1)) && vertexIn.equals(lastOut) && vertexCoordinate.equals(lastOut);

            if (duplicateOfLast) {
                // Cut the corner at a radius-based fraction of both edges and join the cut points with a curve.
                p0 = lastCoordinate;
                p1 = vertexCoordinate;
                p2 = vertexOut;

                float v0x = p1.x - p0.x;
                float v0y = p1.y - p0.y;
                float v1x = p2.x - p1.x;
                float v1y = p2.y - p1.y;

                // Example: p0 (0,0), p1 (10,0), p2 (10,10) and radius 3 give edge lengths 10 and
                // 10, so each fraction below is 0.3.
                float mag0 = (float) Math.hypot(v0x, v0y);
                float mag1 = (float) Math.hypot(v1x, v1y);

                // A zero-length edge gives an infinite fraction, which the 0.5 cap turns into 0.5.
                distanceToPreviousVertex = radius / mag0;
                // Never cut past the middle of an edge.
                distanceToPreviousVertex = Math.min(distanceToPreviousVertex, 0.5f);
                distanceToNextVertex = radius / mag1;
                distanceToNextVertex = Math.min(distanceToNextVertex, 0.5f);

                // The cut points lie that fraction of the way from p1 back toward p0 and on toward
                // p2: (7,0) and (10,3) in the example.
                float ratio0x = (p0.x - p1.x) * distanceToPreviousVertex + p1.x;
                float ratio0y = (p0.y - p1.y) * distanceToPreviousVertex + p1.y;
                float ratio2x = (p2.x - p1.x) * distanceToNextVertex + p1.x;
                float ratio2y = (p2.y - p1.y) * distanceToNextVertex + p1.y;

                // Each cut point is moved 0.5519 of the way toward p1, giving (8.6557,0) and
                // (10,1.3443) in the example; these points shape the joining curve.
                float shortRatio0x = ratio0x - (ratio0x - p1.x) * 0.5519f;
                float shortRatio0y = ratio0y - (ratio0y - p1.y) * 0.5519f;
                float shortRatio2x = ratio2x - (ratio2x - p1.x) * 0.5519f;
                float shortRatio2y = ratio2y - (ratio2y - p1.y) * 0.5519f;

                // For the first vertex, expandedVertexIndex - 1 wraps through floorMod to the last
                // output entry, which receives the first cut point through e() and f().
                vertexOutputPoint = expandedVertices.get(floorMod(expandedVertexIndex - 1, expandedVertices.size()));
                previousVertexOutputPoint = expandedVertices.get(expandedVertexIndex);

                vertexOutputPoint.e(ratio0x, ratio0y);
                vertexOutputPoint.f(ratio0x, ratio0y);

                // A sharp first vertex moves the start of the output path to the first cut point.
                if (i == 0) {
                    expandedShape.setInitialPoint(ratio0x, ratio0y);
                }

                previousVertexOutputPoint.d(shortRatio0x, shortRatio0y);
                // expandedVertexIndex + 1 stays in range because expandShape() reserved two
                // entries for this corner.
                vertexOutputPoint = expandedVertices.get(expandedVertexIndex + 1);
                previousVertexOutputPoint.e(shortRatio2x, shortRatio2y);
                previousVertexOutputPoint.f(ratio2x, ratio2y);
                vertexOutputPoint.d(ratio2x, ratio2y);
                expandedVertexIndex += 2;
            } else{
                // The vertex is kept as is: the previous source entry's b() and c() points go to
                // the preceding output entry, and this entry's a() point goes to the current one.
                previousVertexOutputPoint = expandedVertices.get(floorMod(expandedVertexIndex - 1, expandedVertices.size()));
                vertexOutputPoint = expandedVertices.get(expandedVertexIndex);
                previousVertexOutputPoint.e(lastVertex.b().x, lastVertex.b().y);
                previousVertexOutputPoint.f(lastVertex.c().x, lastVertex.c().y);
                vertexOutputPoint.d(vertex.a().x, vertex.a().y);
                expandedVertexIndex += 1;
            }
        }

        return expandedShape;
    }
}
