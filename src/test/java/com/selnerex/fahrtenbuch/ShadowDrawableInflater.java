package com.selnerex.fahrtenbuch;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test side: Robolectric gives the platform's drawable inflater the JVM's system class loader, so
 * a drawable named by its class in the framework's resources (the progress dialogs' spinner) comes
 * from outside the sandbox and is "not a Drawable". This loads it from the sandbox instead.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) {
        try {
            return Class.forName(className, true, Drawable.class.getClassLoader()).asSubclass(Drawable.class).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
