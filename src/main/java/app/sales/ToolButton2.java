package app.sales;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The button of the program's tool bars and touch panels: an icon, a caption or both.
 */
public class ToolButton2 extends JButton {

    /** The frame and the inner margin of the keypad buttons. */
    protected static final Border outerBorder = new LineBorder(UiUtil.BORDER_COLOR),
	    innerBorder = new EmptyBorder(1, 1, 1, 1);

    public ToolButton2(Icon icon) {
	super(icon);
    }

    public ToolButton2(String text) {
	super(text);
    }

    /** A caption with an icon, the caption below it or beside it. */
    public ToolButton2(String text, Icon icon, boolean textBelow) {
	super(text, icon);
	if (textBelow) {
	    setVerticalTextPosition(SwingConstants.BOTTOM);
	    setHorizontalTextPosition(SwingConstants.CENTER);
	}
    }

    /** Joins the tool bar to its dialog: Escape there cancels the dialog. */
    public static void install(BaseDialog2 dialog, JToolBar toolBar) {
	dialog.installHeader(toolBar);
    }
}
