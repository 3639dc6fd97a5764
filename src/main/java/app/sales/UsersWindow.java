package app.sales;

import java.util.function.Function;

public class UsersWindow extends BaseFrame {

    public UsersWindow(AppContext2 context) {
        super(context);

        setResizable(true);

        usersGrid = new UserForm(this);
        usersPanel = new UserAccessGrants(this);

        // The panel is built only once both the grid and the grants panel exist.
        usersGrid.buildPanel();
    }

    public static TableDefinition buildUsersDefinition(AppContext2 context) {

        TableDefinition trn = new TableDefinition(
                context, "Usuarios", "SYS.USERS", "LOGIN", 0, true);

        // LOGIN is the table key and sets the default order.
        trn.addColumn("LOGIN", "Login", 15, "LOGIN");
        trn.addColumn("USERGROUP", "Grupo", 15, "USERGROUP,LOGIN");
        // Loaded but not shown, for the computed column.
        trn.addHiddenColumn("PASSWORD");
        // True while the row has a password, that is, while the user may log in.
        trn.addComputedColumn(" A ", (Function<DataRow, Object>) row -> {
            boolean passwordChanged = row.isNull("PASSWORD");
            return !passwordChanged;
        });
        trn.addColumn("NAME", "Nombre", 30, "NAME,LOGIN");

        return trn;
    }

    UserForm usersGrid;
    UserAccessGrants usersPanel;
}
