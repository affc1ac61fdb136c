/** The app's screen is captured, so Robolectric draws for real. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package jp.co.norlanix.anywherecastapp;

import org.robolectric.annotation.GraphicsMode;
