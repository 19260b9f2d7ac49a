/*
 * Reads an RSS feed with a pull parser, turning every item element into one ContentValues row
 * whose keys the subclass chooses per child tag. It then replaces the matching database rows in a
 * single transaction. Parsing finishes before the database is touched, so a parse error leaves the
 * stored rows as they were.
 */
package de.tum.mw.fsmb.provider.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.tum.mw.fsmb.util.SelectionBuilder;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AbstractRssXmlDbHandler extends AbstractXmlDbHandler {
    AbstractRssXmlDbHandler(String identifier) {
        super(identifier);
    }

    @Override
    protected void parseAndApply(Context context, XmlPullParser parser, String url) throws XmlPullParserException, IOException, ParseException {
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Only item start tags produce a row; channel-level elements outside items are passed
            // over.
            if ((eventType == XmlPullParser.START_TAG) && ("item".equals(parser.getName()))) {
                ContentValues row = parseRssEntry(parser);
                rows.add(row);
            }
            eventType = parser.next();
        }

        SQLiteDatabase db = getDb(context);
        db.beginTransaction();
        try {
            SelectionBuilder builder = new SelectionBuilder();
            selectForDeleteStatement(builder, url);
            builder.delete(db);

            for (ContentValues row : rows) {
                builder.insert(db, row);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Parses a single rss <item> entry */
    private ContentValues parseRssEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        final int itemDepth = parser.getDepth();
        final ContentValues values = new ContentValues();

        String name = null;
        int event;
        // Stops at the end tag at the item's own depth, or at end of document for truncated input;
        // nested end tags have a greater depth and only clear the name.
        while (((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > itemDepth) && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                name = parser.getName();
            } else if (event == XmlPullParser.END_TAG) {
                name = null;
            } else if (event == XmlPullParser.TEXT) {
                // Text is attributed to the most recently opened tag; after a nested end tag the
                // name is null, so whitespace between children reaches the subclass with a null
                // name. For an item holding title A, the title key gets "A".
                addRssEntryBuilderValue(values, name, parser.getText());
            }
        }

        return values;
    }

    protected abstract void addRssEntryBuilderValue(ContentValues values, String name, String text);

    /**
     * To clear the affected parts of the database, add selection statements reflecting the deletion of the data updated
     * from a given {@paramref url}.
     *
     * @param builder where to add the selection statements.
     */
    void selectForDeleteStatement(SelectionBuilder builder, String url) {
        builder.table(mIdentifier);
    }
}
