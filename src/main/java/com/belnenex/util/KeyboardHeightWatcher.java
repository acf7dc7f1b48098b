/*
 * Reports the soft keyboard opening and closing by measuring the window's visible frame height
 * after each layout pass. The constructor hooks a global layout listener on the decor view. listen
 * builds a watcher and attaches the callback, which is read at each layout, so events are
 * delivered only once it is set.
 */
package com.belnenex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardHeightWatcher {

    private View decorView;

    private KeyboardListener listener;
    /**
     * Visible height from the last accepted layout; 0 means no baseline has been taken yet.
     */
    int lastHeight;


    public KeyboardHeightWatcher(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        @SuppressLint("DrawAllocation") Rect rect = new Rect();
                        decorView.getWindowVisibleDisplayFrame(rect);
                        int currentHeight = rect.height();
                        System.out.println(currentHeight + "");
                        // The first layout only records the baseline and reports nothing.
                        if (lastHeight == 0) {
                            lastHeight = currentHeight;
                            return;
                        }
                        if (lastHeight == currentHeight) {//高度没有变化
                            return;
                        }
                        // Only a change over 200 px counts, e.g. 1920 to 1100 gives
                        // onKeyboardShown(820). Smaller changes are ignored without moving the
                        // baseline, so the next layout is still measured against the old height.
                        if (lastHeight - currentHeight > 200) {//键盘显示
                            if (listener != null) {
                                listener.onKeyboardShown(lastHeight - currentHeight);
                            }
                            lastHeight = currentHeight;
                            return;
                        } else if (currentHeight - lastHeight > 200) {////键盘隐藏
                            if (listener != null) {
                                listener.onKeyboardHidden(currentHeight - lastHeight);
                            }
                            lastHeight = currentHeight;
                        }
                    }
                });
    }

    public static void listen(Activity activity, KeyboardListener listener) {
        KeyboardHeightWatcher watcher = new KeyboardHeightWatcher(activity);
        watcher.setListener(listener);
    }

    private void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public interface KeyboardListener {
        void onKeyboardHidden(int height);

        void onKeyboardShown(int height);
    }
}
