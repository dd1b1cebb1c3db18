package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class ViewDrawableBinder<V extends View> implements
        ViewBinder<CustomDrawable, V> {
    private static final String TAG = ViewDrawableBinder.class
            .getSimpleName();
    private DrawableUriResolver converter;
    private ViewBinder<Drawable, V> delegate;

    /**
     * Constructs a ViewDrawableBinder that wraps the Drawable property
     * accessed through the given delegate.
     *
     * @param converter
     *            converter set on the drawable read from the view
     * @param delegate
     *            a binder to the underlying Drawable property.
     */
    public ViewDrawableBinder(DrawableUriResolver converter,
            ViewBinder<Drawable, V> delegate) {
        this.converter = converter;
        this.delegate = delegate;
    }

    @Override
    public Class<V> getValueType() {
        return delegate.getValueType();
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return delegate.getMethod();
    }

    @Override
    public void setValue(V view, CustomDrawable drawable) {
        CustomDrawable oldDrawable = getValue(view);
        oldDrawable.setConverter(converter);
        CustomDrawable updatedDrawable = drawable.combine(oldDrawable);
        delegate.setValue(view, updatedDrawable);
    }

    @Override
    public CustomDrawable getValue(V view) {
        return DrawableWrapper.wrap(delegate.getValue(view));
    }

}
