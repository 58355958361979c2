/*
 * storePasteString copies the clipboard's first item, coerced to text, into a static field, and
 * getPasteString returns that copy. Lua therefore reads whatever was stored last, not the live
 * clipboard. GameTest expects the store to happen when the activity resumes.
 */
package org.cocos2dx.core.functions;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.cocos2dx.core.Cocos2dxActivityWrapper;

/**
 * Keeps the clipboard's text for Lua, which reads it with getPasteString. It is "" while the
 * clipboard holds no text.
 */
public class ClipboardManagerFunction {

    private static String _pasteString = "";

    public static void storePasteString() {
        // Needs an activity to have been created already; getContext() is null before that.
        Context context = Cocos2dxActivityWrapper.getContext();
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        String text = "";
        if (clip != null && clip.getItemCount() > 0) {
            // coerceToText also turns an item that holds a URI or an intent into text, so such
            // clips still give a string.
            text = clip.getItemAt(0).coerceToText(context).toString();
        }
        _pasteString = text;
    }

    public static String getPasteString() {
        return _pasteString;
    }
}
