/*
 * Sets up the article layout with an up button and passes the launching intent to the fragment
 * declared in it, which loads and shows the article.
 */
package de.tum.mw.fsmb.news;

import android.os.Bundle;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.util.AbstractSyncActivity;

public class ArticleDisplayActivity extends AbstractSyncActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_news_display);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArticleDisplayFragment fragment = (ArticleDisplayFragment) getSupportFragmentManager()
                .findFragmentById(R.id.display);
        fragment.updateContent(getIntent());
    }
}
