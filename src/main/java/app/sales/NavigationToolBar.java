/*
 * Builds the dialog's fixed tool bar of accept, clear, first, previous, next, last, search and
 * menu buttons, grouped by separators. Each keyed button gets a window-wide key stroke whose
 * binding name is its tool tip text, and the action map binds that name to an action from
 * ClickAction.create(). The owning DataDialog installs the accept and clear listeners on newButton
 * and clearButton. The move and search buttons are handed to a NavigationControls.
 */
package app.sales;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import lib.util.Platform;

class NavigationToolBar extends JToolBar
{
	/**
	 * Built last in the constructor from the four move buttons and the search button; DataDialog
	 * passes it to each dependent action it creates.
	 */
	NavigationControls navigation;

	/**
	 * Accept button; DataDialog sets its action, and pressAccept clicks it when the Enter key
	 * listener fires.
	 */
	ToolButton2 newButton = new ToolButton2(Icons.ACCEPT);
	ToolButton2 clearButton = new ToolButton2(Icons.CLEAR);
	private ToolButton2 searchButton = new ToolButton2(Icons.SEARCH);
	private ToolButton2 firstButton = new ToolButton2(Icons.FIRST);
	private ToolButton2 previousButton = new ToolButton2(Icons.PREVIOUS);
	private ToolButton2 nextButton = new ToolButton2(Icons.NEXT);
	private ToolButton2 lastButton = new ToolButton2(Icons.LAST);
	private ToolButton2 menuButton = new ToolButton2(Icons.MENU);

	final DataDialog dialog;

	NavigationToolBar(DataDialog dialog)
	{
		this.dialog = dialog;

		setFloatable(false);
		setBorderPainted(true);
		add(newButton);
		addSeparator();

		String clearText = UiUtils.clearToolTip("Limpiar");
		KeyStroke clearKey = UiUtils.clearKeyStroke();
		clearButton.setToolTipText(clearText);
		// The tool tip text is both the shown label and the input map key, so two buttons with
		// equal texts would share one action binding.
		clearButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(clearKey, clearText);
		clearButton.getActionMap().put(clearText, ClickAction.create());
		add(clearButton);
		addSeparator();

		String firstText = "Primero    Ctrl+Inicio";
		KeyStroke firstKey = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK);
		firstButton.setToolTipText(firstText);
		firstButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(firstKey, firstText);
		firstButton.getActionMap().put(firstText, ClickAction.create());
		add(firstButton);

		String previousText = "Anterior    ReP\u00e1g";
		KeyStroke previousKey = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
		previousButton.setToolTipText(previousText);
		previousButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(previousKey, previousText);
		previousButton.getActionMap().put(previousText, ClickAction.create());
		add(previousButton);

		String nextText = "Siguiente    AvP\u00e1g";
		KeyStroke nextKey = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
		nextButton.setToolTipText(nextText);
		nextButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(nextKey, nextText);
		nextButton.getActionMap().put(nextText, ClickAction.create());
		add(nextButton);

		String lastText = "Ultimo    Ctrl+Fin";
		KeyStroke lastKey = KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK);
		lastButton.setToolTipText(lastText);
		lastButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(lastKey, lastText);
		lastButton.getActionMap().put(lastText, ClickAction.create());
		add(lastButton);
		addSeparator();

		String searchText = UiUtils.searchToolTip("Buscar");
		KeyStroke searchKey = UiUtils.searchKeyStroke();
		searchButton.setToolTipText(searchText);
		searchButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(searchKey, searchText);
		searchButton.getActionMap().put(searchText, ClickAction.create());
		add(searchButton);
		addSeparator();

		UiUtils.configureButton(menuButton, "Men\u00fa", KeyEvent.VK_M, "M");
		add(menuButton);

		ToolButton2.install(dialog, this);

		navigation = new NavigationControls(firstButton, previousButton, nextButton, lastButton, searchButton, null, null);
	}

	/**
	 * With the simple UI flag or the native look a separator is a three-space label; otherwise it
	 * is a real separator padded by a one-space label on each side.
	 */
	@Override
	public void addSeparator()
	{
		if(Platform.simpleUi || UiUtil.isNativeLook())
		{
			add(new JLabel("   "));
		}
		else
		{
			add(new JLabel(" "));
			super.addSeparator();
			add(new JLabel(" "));
		}
	}
}
