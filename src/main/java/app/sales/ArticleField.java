package app.sales;

/**
 * The description of an article on a document line, typed beside the field of its code. The
 * line's form decides when it may be edited: a line with no article code takes a free text.
 */
public class ArticleField extends TextField {

    /** @param code the field of the article's code on the same line */
    public ArticleField(int columns, TextField code) {
        super(columns);
    }
}
