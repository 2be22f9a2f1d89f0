/*
 * Text view that can draw an outline around its glyphs. When the stroke attribute is true, onDraw
 * paints the text twice: first with a stroke-style paint in the outline colour and width, then
 * normally on top, after the fill style and the original colours are restored. Outline settings
 * come only from XML attributes, read once at construction.
 */
package com.miribex.carryumbrellawidget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends AppCompatTextView {

    private boolean stroke = false;
    private float strokeWidth = 0.0f;
    private int strokeColor;

    /**
     * When built without attributes, stroke stays false and the view draws plain text.
     */
    public OutlineTextView(Context context)
    {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OutlineTextView);
        stroke = a.getBoolean(R.styleable.OutlineTextView_stroke, false);
        strokeWidth = a.getFloat(R.styleable.OutlineTextView_strokeWidth, 0.0f);
        strokeColor = a.getColor(R.styleable.OutlineTextView_strokeColor, Color.WHITE);
        // Returns the typed array to the pool, so it must not be read after this point.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (stroke)
        {
            // The original colour list is saved so the fill pass draws with the normal text
            // colours again.
            ColorStateList states = getTextColors();
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(strokeWidth);
            setTextColor(strokeColor);
            super.onDraw(canvas);

            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(states);
        }

        super.onDraw(canvas);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type)
    {
        super.setText(text, type);
    }
}
