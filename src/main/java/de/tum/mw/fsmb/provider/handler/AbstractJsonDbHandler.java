/*
 * Turns a downloaded JSON array into rows of this handler's table. The stream is read as UTF-8,
 * the subclass converts each array element into ContentValues, and the table is then refreshed in
 * one transaction that deletes the selected rows and inserts the new ones.
 */
package de.tum.mw.fsmb.provider.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.tum.mw.fsmb.util.SelectionBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public abstract class AbstractJsonDbHandler extends AbstractDbHandler {

    AbstractJsonDbHandler(String identifier) {
        super(identifier);
    }

    @Override
    public void parseAndApply(Context context, InputStream stream, String url) throws Exception {
        JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        parseAndApply(context, reader, url);
    }

    protected void parseAndApply(Context context, JsonReader reader, String url) throws Exception {
        ArrayList<ContentValues> rowsToUpdate = new ArrayList<ContentValues>();

        Gson gson = new Gson();

        // All entries are parsed before the database is opened, so malformed JSON throws with the
        // table unchanged.
        reader.beginArray();
        while (reader.hasNext()) {
            rowsToUpdate.add(parseJsonEntry(reader, gson));
        }
        reader.endArray();
        reader.close();

        SQLiteDatabase db = getDb(context);
        // The delete and the inserts commit together; an exception before setTransactionSuccessful
        // rolls everything back, leaving the previous rows in place.
        db.beginTransaction();
        try {
            SelectionBuilder builder = new SelectionBuilder();
            selectForDeleteStatement(builder, url);
            builder.delete(db);

            for (ContentValues row: rowsToUpdate) {
                builder.insert(db, row);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    protected void selectForDeleteStatement(SelectionBuilder builder, String url) {
        // The default clears the whole table named by the identifier.
        builder.table(mIdentifier);
    }

    protected abstract ContentValues parseJsonEntry(JsonReader reader, Gson gson);
}
