/*
 * Shared steps for the sub-account tests. accounts opens the list from the home's settings row and
 * waits for rows, edit opens an account's editor from its row, and pickArea chooses an area's
 * devices in the picker and saves. type fills an editor field, and commit taps the commit button
 * and then runs the main looper so its effects are visible at once.
 */
package com.branotro.ilightsinv2;

import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.AccountEditActivity;
import com.branotro.ilightsinv2.activity.DeviceGroupSelectActivity;
import com.branotro.ilightsinv2.activity.SubAccountManageActivity;

import static org.robolectric.Shadows.shadowOf;

/** Sub-accounts: the list from the home's settings row, the account editor and its device picker. */
public abstract class AccountsTestBase extends BindsTestBase {
    /**
     * Opens the home on Light 1 and then the account management row.
     */
    protected SubAccountManageActivity accounts() throws InterruptedException {
        home("Light 1");
        SubAccountManageActivity list = row(R.string.title_account_manage, SubAccountManageActivity.class);
        // The sync's account reply may come after the devices; the list reloads on it (AccountListUpdateEvent).
        await(() -> rows(list).getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * The list is a RecyclerView, so only rows laid out as children can be found by name.
     */
    protected static RecyclerView rows(SubAccountManageActivity list) {
        return list.findViewById(R.id.baseRecyclerToolbarRecyclerView);
    }

    /** Opens the editor of the account named name by tapping its row. */
    protected AccountEditActivity edit(SubAccountManageActivity list, String name) {
        child(rows(list), R.id.deviceHolderTitleView, name).performClick();
        return next(list, AccountEditActivity.class);
    }

    /** Picks the devices of the area named area in the editor's device picker and returns to the editor. */
    protected void pickArea(AccountEditActivity editor, String area) {
        // The device picker is a separate activity; its save button returns to the editor with the
        // choice.
        editor.findViewById(R.id.accountEditAssignDevice).performClick();
        DeviceGroupSelectActivity picker = next(editor, DeviceGroupSelectActivity.class);
        RecyclerView list = picker.findViewById(R.id.deviceGroupSelectRecyclerView);
        // The tap goes to the row's click layout rather than the row itself, which is what selects
        // the area.
        child(list, R.id.deviceHolderTitleView, area).findViewById(R.id.deviceHolderClickLayout).performClick();
        picker.findViewById(R.id.deviceGroupSelectSave).performClick();
    }

    /**
     * setText alone does not commit; the value is read when commit taps the button.
     */
    protected static void type(AccountEditActivity editor, int field, String text) {
        ((EditText) editor.findViewById(field)).setText(text);
    }

    protected static void commit(AccountEditActivity editor) {
        editor.findViewById(R.id.accountEditCommit).performClick();
        // Idling the main looper runs the work the click posted, such as toasts and screen
        // updates, before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
