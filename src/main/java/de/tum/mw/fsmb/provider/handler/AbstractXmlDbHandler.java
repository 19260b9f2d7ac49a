/*
 * Adapts the generic stream-based parseAndApply to XML by creating a pull parser over the stream
 * and passing it to the subclass's parser-based variant.
 */
package de.tum.mw.fsmb.provider.handler;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class AbstractXmlDbHandler extends AbstractDbHandler {
    private static XmlPullParserFactory sXmlPullParserFactory;

    AbstractXmlDbHandler(String identifier) {
        super(identifier);
    }

    protected abstract void parseAndApply(Context context, XmlPullParser parser, String url) throws XmlPullParserException, IOException, ParseException;

    @Override
    public void parseAndApply(Context context, InputStream stream, String url) throws Exception {
        // One factory is created lazily and shared by every XML handler.
        if (sXmlPullParserFactory == null) {
            sXmlPullParserFactory = XmlPullParserFactory.newInstance();
        }

        XmlPullParser parser = sXmlPullParserFactory.newPullParser();
        // A null encoding leaves detection of the document's encoding to the parser.
        parser.setInput(stream, null);

        parseAndApply(context, parser, url);
    }
}
