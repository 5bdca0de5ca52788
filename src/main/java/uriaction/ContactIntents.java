package uriaction;

import android.content.Intent;
import android.provider.ContactsContract;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds contact intents from the server's contact JSON:
 * {"name", "company", "phone", "email", "postal"}.
 */
public final class ContactIntents {

    private ContactIntents() {
    }

    /**
     * Returns an intent that lets the user add the contact or merge it into an existing one.
     * "name" is required; the other keys are optional.
     */
    public static Intent createInsertOrEditContactIntent(JSONObject json) throws JSONException {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, json.getString("name"));
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, json.optString("company"));
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, json.optString("phone"));
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, json.optString("email"));
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, json.optString("postal"));
        return intent;
    }
}
