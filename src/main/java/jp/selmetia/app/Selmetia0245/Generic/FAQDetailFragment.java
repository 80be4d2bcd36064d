/*
 * Shows one FAQ entry on ArticleFragment's screen and changes only where the map is read: the
 * "faq" argument instead of "article".
 */
package jp.selmetia.app.Selmetia0245.Generic;

import java.util.HashMap;

/**
 * One FAQ entry: its question (subject) and answer (text), shown like an article.
 */
public class FAQDetailFragment extends ArticleFragment {

    @Override
    protected HashMap<String, String> getArticle() {
        return (HashMap<String, String>)getArguments().getSerializable("faq");
    }
}
