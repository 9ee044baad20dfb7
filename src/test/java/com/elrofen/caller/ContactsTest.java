/*
 * Checks that the plugin's getContacts call reads the phone's contacts through a fake contacts
 * provider and replies with one entry per contact and number. setUp registers that provider and
 * starts the app through WebLayer. Each test either grants READ_CONTACTS beforehand, or answers
 * the permission prompt that the call raises. tearDown drops the engine singleton and waits for
 * the PBX to lose every registration, so tests do not see each other's state. The provider shares
 * two fields with the tests: it records the sort order it was asked for, and it throws whatever
 * failure a test has set.
 */
package com.elrofen.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * The rows are added by position into a cursor built from the app's projection, and
     * MatrixCursor.addRow throws when a row's length differs from the column count. So the app
     * must ask for exactly three columns: contact id, display name and number.
     */
    private static final Object[][] ROWS = {
        {1, "Alice", "+880 1711-000000"},
        {1, "Alice", "8801711000000"},
        {1, "Alice", "01711000000"},
        {1, "Alice", "(017) 22"},
        {2, "Bob", "01711000000"},
        {3, null, "099 1"},
        {4, "Dan", "---"},
        {5, "Eve", null},
    };
    /**
     * The expected reply pins how the rows are folded. Alice's three spellings of one number give
     * a single +8801711000000 entry, and "(017) 22" gives 01722. Bob keeps 01711000000 although
     * Alice has it too. Contact 3 has no name and is listed under its number 0991. Dan's "---" and
     * Eve's null number give no entry at all.
     */
    private static final String LISTED =
            "[{\"name\":\"Alice\",\"number\":\"+8801711000000\"},{\"name\":\"Alice\",\"number\":\"01722\"},"
            + "{\"name\":\"Bob\",\"number\":\"01711000000\"},{\"name\":\"0991\",\"number\":\"0991\"}]";

    /**
     * The sort argument of the last query, checked against a localized display-name order.
     */
    private String sortOrder;
    /**
     * When set, the provider throws it from query, so the error reply can be tested.
     */
    private RuntimeException failure;
    private WebLayer web;

    /** The phone's contacts: a provider for the contacts authority, holding the rows. */
    @Before
    public void setUp() {
        // Every ContentResolver query for the contacts authority lands here, whatever URI under it
        // the app uses.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                // The failure is thrown before sortOrder is written, so a failed query leaves the
                // earlier sort order in place.
                if (failure != null) throw failure;
                sortOrder = sort;
                MatrixCursor c = new MatrixCursor(projection);
                for (Object[] row : ROWS) c.addRow(row);
                return c;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // A null intent starts the activity with a plain launch intent.
        web = WebLayer.start(null);
    }

    @After
    public void tearDown() throws Exception {
        // Without this, the static engine and its registration would carry over into the next
        // test.
        WebLayer.restartProcess();
    }

    private JSONArray contacts(JSONObject reply) throws Exception {
        return reply.getJSONObject("data").getJSONArray("contacts");
    }

    @Test
    public void listsOneRowPerContactAndNumber() throws Exception {
        // The permission is granted up front, so no prompt is shown and the reply comes straight
        // from the query.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals(new JSONArray(LISTED).toString(), contacts(web.call("getContacts", "{}")).toString());
        assertEquals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC", sortOrder);

        // The same WebLayer is reused. The expected message is "Could not read contacts: "
        // followed by the thrown exception's message.
        failure = new IllegalStateException("provider down");
        JSONObject reply = web.call("getContacts", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("Could not read contacts: provider down", reply.getJSONObject("error").getString("message"));
    }

    /** The user's answer to the permission prompt, as Android hands it to the activity. */
    private JSONObject answerPrompt(String id, int result) {
        // The prompt is requested asynchronously, so this waits up to 5 s for the shadow activity
        // to record a request before reading it.
        WebLayer.waitFor("the permission prompt", 5000, () -> shadowOf(web.controller.get()).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(web.controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Only a granted answer changes the shadow application's permissions. A denied answer
        // leaves READ_CONTACTS ungranted, as it was.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        }
        // The request's own code and permissions are handed back, so the activity can match the
        // result to the request it made.
        web.controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        return WebLayer.reply(id);
    }

    @Test
    public void asksForThePermissionAndListsOnceGranted() throws Exception {
        // post does not wait, because the reply only comes after answerPrompt delivers the user's
        // answer.
        String id = web.post("getContacts", "{}");
        assertEquals(new JSONArray(LISTED).toString(), contacts(answerPrompt(id, PackageManager.PERMISSION_GRANTED)).toString());
    }

    @Test
    public void deniedPermissionRejects() throws Exception {
        String id = web.post("getContacts", "{}");
        JSONObject reply = answerPrompt(id, PackageManager.PERMISSION_DENIED);
        assertFalse(reply.getBoolean("success"));
        assertEquals("DENIED", reply.getJSONObject("error").getString("code"));
    }
}
