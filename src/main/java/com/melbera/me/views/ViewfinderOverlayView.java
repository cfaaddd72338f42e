/*
 * Draws a square viewfinder overlay with three parts: a colored ring, an area outside an inner
 * circle filled with a color and covered by a tinted gradient and a fabric texture, and a gray
 * hotspot icon at the center. onMeasure fixes the square size, onSizeChanged derives the center
 * and ring radii through computeLayout, and onDraw reads that geometry, so drawing before the
 * first size change fails and is caught. configure supplies the ring and tint color and the match
 * whose color fills the area; a null color selects one default color for all three. Drawing errors
 * are shown as a toast, which requires an Activity context.
 */
package com.melbera.me.views;

import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.melbera.me.autumn.R;
import com.melbera.me.display.UiUtils;
import com.melbera.me.palette.ColorPalette;

public class ViewfinderOverlayView extends View {

    /**
     * Hotspot and overlay drawables, loaded once in the constructor.
     */
    protected BitmapDrawable overlayDrawable;
    protected VectorDrawable hotspotDrawable;

    /**
     * In both radius pairs, x is used as the inner radius and y as the outer; outerRingRadii.y
     * ends one gap short of innerRingRadii.x.
     */
    protected Point outerRingRadii;
    protected Point innerRingRadii;
    /**
     * Updated in place by computeLayout; getViewCenter hands out this same instance, so callers
     * see later changes.
     */
    protected Point viewCenter = new Point();
    protected int viewfinderRadius;

    protected BitmapDrawable fabricTexture;
    protected boolean textured = false;

    protected int hotspotSize;
    protected ColorPalette.ColorMatch match;
    /**
     * Null selects the default overlay color. When it is set, match must also be set, or drawing
     * fails.
     */
    protected Integer overlayColor;

    /**
     * Creates a new viewfinder overlay view with the given attributes.
     *
     * @param context a context to load resources from.
     * @param attrs   attributes.
     */
    public ViewfinderOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The casts require these resources to load as a VectorDrawable and a BitmapDrawable;
        // anything else throws ClassCastException here.
        hotspotDrawable = (VectorDrawable) ContextCompat.getDrawable(context, R.drawable.viewfinder_hotspot);
        overlayDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.viewfinder_gradient);
        fabricTexture = loadTexture(context, R.drawable.fabrics_texture, 100);
    }

    private BitmapDrawable loadTexture(Context context, int resource, int density) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Declaring a source density of 100 makes decodeResource scale the bitmap to the screen
        // density, so on a 320 dpi screen it is enlarged 3.2 times.
        options.inDensity = density;

        Bitmap fabricImage = BitmapFactory.decodeResource(context.getResources(), resource, options);

        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), fabricImage);
        // Repeat tiling fills any bounds with copies of the texture rather than stretching one
        // copy.
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bitmapDrawable.setFilterBitmap(true);

        return bitmapDrawable;
    }

    /**
     * Computes the ring geometry from the new view size.
     */
    private void computeLayout(int newWidth, int newHeight) {
        viewCenter.x = newWidth / 2;
        viewCenter.y = newHeight / 2;

        TypedValue tempValue;

        tempValue = new TypedValue();
        getResources().getValue(R.dimen.outer_ring_width_ratio, tempValue, true);
        float outerRingWidthRatio = tempValue.getFloat();

        tempValue = new TypedValue();
        getResources().getValue(R.dimen.inner_ring_width_ratio, tempValue, true);
        float innerRingWidthRatio = tempValue.getFloat();

        int gapBetweenRings = getResources().getDimensionPixelSize(R.dimen.viewfinder_gap_between_rings);

        // The radius of the whole viewfinder is a fixed ratio of the view width.
        tempValue = new TypedValue();
        getResources().getValue(R.dimen.viewfinder_radius_ratio, tempValue, true);
        viewfinderRadius = Math.round(newWidth * tempValue.getFloat());

        // Once we know the radius of the entire viewfinder, we calculate the radius of the inner and outer rings.
        innerRingRadii = new Point((int) (viewfinderRadius * (1 - outerRingWidthRatio)), viewfinderRadius);
        outerRingRadii = new Point((int) (innerRingRadii.x - gapBetweenRings - viewfinderRadius * innerRingWidthRatio),
                innerRingRadii.x - gapBetweenRings);

        hotspotSize = getResources().getDimensionPixelSize(R.dimen.viewfinder_hotspot_size);
    }

    /**
     * Draws the hotspot icon in the center of the view.
     */
    private void drawHotspot(Canvas canvas) {
        // A square of hotspotSize centered on the view; integer halving drops one pixel from an
        // odd size.
        hotspotDrawable.setBounds(
                viewCenter.x - (hotspotSize / 2),
                viewCenter.y - (hotspotSize / 2),
                viewCenter.x + (hotspotSize / 2),
                viewCenter.y + (hotspotSize / 2)
        );

        // SRC_ATOP recolors only the icon's painted pixels gray and keeps its transparency.
        hotspotDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        hotspotDrawable.draw(canvas);
    }

    /**
     * Draws the part of a ring between the two radii; a full sweep is drawn as a stroked circle.
     */
    public static void drawRingSegment(Canvas canvas, float x, float y, float innerRadius, float outerRadius, float degreeStart, float sweepAngle, Paint paint) {
        // The sweep is clamped to one full turn either way. A full turn is drawn as a stroked
        // circle and anything less as a closed wedge path.
        if (sweepAngle > 360) {
            sweepAngle = 360;
        }

        if (sweepAngle < -360) {
            sweepAngle = -360;
        }

        if (sweepAngle == 360 || sweepAngle == -360) {
            float ringThickness = outerRadius - innerRadius;
            Paint ringPaint = new Paint(paint);
            ringPaint.setStrokeWidth(ringThickness);
            ringPaint.setStyle(Paint.Style.STROKE);

            // A stroke is centered on its path, so a circle of radius innerRadius + thickness / 2
            // with that stroke width covers exactly innerRadius to outerRadius: radii 149 and 158
            // give a 9 px stroke on a 153.5 radius.
            RectF ring = new RectF(x - (ringThickness / 2) - innerRadius, y - (ringThickness / 2) - innerRadius, x + (ringThickness / 2) + innerRadius, y + (ringThickness / 2) + innerRadius);
            canvas.drawArc(ring.left, ring.top, ring.right, ring.bottom, 0, 360, false, ringPaint);
        } else {
            RectF rect = new RectF(x - outerRadius, y - outerRadius, x + outerRadius, y + outerRadius);
            RectF rect2 = new RectF(x - innerRadius, y - innerRadius, x + innerRadius, y + innerRadius);

            double degreeStartRadians = Math.toRadians(degreeStart);
            double degreeEndRadians = Math.toRadians(degreeStart + sweepAngle);

            // Angles are in degrees measured clockwise from the positive x axis, since screen y
            // grows downward.
            float startX = (float) (x + Math.cos(degreeStartRadians) * innerRadius);
            float startY = (float) (y + Math.sin(degreeStartRadians) * innerRadius);
            float endX = (float) (x + Math.cos(degreeEndRadians) * innerRadius);
            float endY = (float) (y + Math.sin(degreeEndRadians) * innerRadius);

            float pathStartX = (float) (x + Math.cos(degreeStartRadians) * outerRadius);
            float pathStartY = (float) (y + Math.sin(degreeStartRadians) * outerRadius);

            Path path = new Path();
            // The outline runs out along the start edge, around the outer arc, in along the end
            // edge and back around the inner arc with the opposite sweep, enclosing the wedge; the
            // paint's style decides whether it is filled or stroked.
            path.moveTo(startX, startY);
            path.lineTo(pathStartX, pathStartY);
            path.arcTo(rect, degreeStart, sweepAngle);
            path.lineTo(endX, endY);
            path.arcTo(rect2, degreeStart + sweepAngle, -sweepAngle);
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Draw the outer ring with the given color and geometry.
     */
    private void drawOuterRing(Canvas canvas, int color) {
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(color);

        // A full turn between outerRingRadii.x and y, which lies inside innerRingRadii.x, so the
        // later dimmed area, clipped away from that circle, does not cover it.
        drawRingSegment(canvas, viewCenter.x, viewCenter.y, outerRingRadii.x, outerRingRadii.y, 0, 360, ringPaint);
    }

    /**
     * Draws the fabric texture on top of the overlay.
     */
    private void drawFabricTexture(Canvas canvas, Rect viewfinderRect) {
        fabricTexture.setBounds(viewfinderRect);
        fabricTexture.draw(canvas);
    }

    /**
     * Draws the overlay drawable tinted with the given color.
     */
    private void drawOverlayTint(Canvas canvas, Rect viewfinderRect, int colorFilter) {
        overlayDrawable.setBounds(viewfinderRect);
        overlayDrawable.setFilterBitmap(true);
        // SRC_ATOP replaces the gradient's color with the tint while keeping its alpha, so the
        // gradient survives as varying transparency.
        overlayDrawable.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);

        overlayDrawable.draw(canvas);
    }

    /**
     * Paints the area outside the inner circle with the fill color, the tinted overlay and the
     * fabric texture.
     */
    protected void drawDimmedArea(Canvas canvas, int tintColor, int color) {
        canvas.save();
        Path innerCircle = new Path();
        innerCircle.addCircle(viewCenter.x, viewCenter.y, innerRingRadii.x, Path.Direction.CW);
        // Clipping out the inner circle keeps the fill, tint and texture outside radius
        // innerRingRadii.x. The square they fill reaches innerRingRadii.y from the center, so its
        // corners beyond the circle are painted too.
        canvas.clipPath(innerCircle, Region.Op.DIFFERENCE);

        Rect viewfinderRect = new Rect(viewCenter.x - innerRingRadii.y, viewCenter.y - innerRingRadii.y, viewCenter.x + innerRingRadii.y, viewCenter.y + innerRingRadii.y);
        // Order matters: the solid fill goes first, the tinted gradient over it, and the texture
        // on top.
        fillRect(canvas, viewfinderRect, color);

        drawOverlayTint(canvas, viewfinderRect, tintColor);
        drawFabricTexture(canvas, viewfinderRect);

        // Restoring drops the clip so the hotspot drawn afterwards in the center is not cut away.
        canvas.restore();
    }

    private void fillRect(Canvas canvas, Rect viewfinderRect, int color) {
        Paint fillPaint = new Paint();
        fillPaint.setColor(color);
        canvas.drawRect(viewfinderRect, fillPaint);
    }

    /**
     * Sets the colors the overlay is drawn with.
     *
     * @param color the color of the outer ring and the overlay tint.
     * @param match the match whose swatch color fills the area around the viewfinder.
     */
    public void configure(Integer color, ColorPalette.ColorMatch match, boolean textured) {
        this.overlayColor = color;
        this.match = match;
        this.textured = textured;
        // postInvalidate allows this to be called from any thread; the redraw then runs on the UI
        // thread.
        postInvalidate();
    }

    public boolean containsPoint(float x, float y) {
        return true;
    }

    public Point getViewCenter() {
        return viewCenter;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // With no color configured, the ring, tint and fill all use the default overlay color,
            // and match is not read.
            if (overlayColor == null) {
                int defaultColor = ContextCompat.getColor(getContext(), R.color.mid_dark_overlay);
                drawOuterRing(canvas, defaultColor);
                drawDimmedArea(canvas, defaultColor, defaultColor);
            } else {
                drawOuterRing(canvas, overlayColor);
                drawDimmedArea(canvas, overlayColor, match.getSwatch().getColor());
            }

            // Drawn last so the hotspot sits above the ring and the dimmed area.
            drawHotspot(canvas);
        } catch (Throwable t) {
            UiUtils.showToast((Activity) getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored. The side is the smaller of max_viewfinder_size and the
        // ratio times the smaller screen dimension: a 1080 by 1920 screen with a 0.8 ratio gives
        // 864, which a 600 px maximum caps to 600.
        int viewWidth = getResources().getDimensionPixelSize(R.dimen.max_viewfinder_size);

        TypedValue tempValue = new TypedValue();
        getResources().getValue(R.dimen.viewfinder_total_width_ratio, tempValue, true);
        float viewWidthRatio = tempValue.getFloat();
        float deviceResolution = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        int totalWidth = (int) (deviceResolution * viewWidthRatio);

        if (totalWidth < viewWidth) {
            viewWidth = totalWidth;
        }

        setMeasuredDimension(viewWidth, viewWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Geometry is recomputed only when both width and height change; the first layout, from 0
        // by 0, always passes this test.
        if (w != oldw && h != oldh) {
            computeLayout(w, h);
        }
    }
}
