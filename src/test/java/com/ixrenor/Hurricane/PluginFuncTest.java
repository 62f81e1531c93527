/*
 * Checks that showMsg at once shows a dialog with the given message and a negative button reading
 * Done.
 */
package com.ixrenor.Hurricane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;

public class PluginFuncTest extends PluginTestBase {

    @Test
    public void showMsgShowsTheMessageWithDone() {
        PluginFunc.showMsg(activity, "Level cleared");

        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Level cleared", messageOf(dialog));
        assertEquals("Done", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
