package app.sales;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lib.util.ValueSource;

/**
 * Las opciones de un informe guardadas con su clave (INFVENART...): cada control registrado
 * recupera el valor que tenía la última vez que se ejecutó el informe mientras el programa sigue
 * abierto; se guardan al ejecutarlo.
 */
public class StoredOptions {

  private static final Map<String, Object> stored = new HashMap<>();
  private final String key;
  private final Map<String, ValueSource> controls = new LinkedHashMap<>();

  public StoredOptions(StoredProcedureReport report, String key) {
    this.key = key;
    report.storedOptions.add(this);
  }

  public void register(String name, ValueSource control) {
    controls.put(name, control);
    Object value = stored.get(key + "." + name);
    if (value != null) control.setObject(value);
  }

  void save() {
    controls.forEach((name, control) -> stored.put(key + "." + name, control.getObject()));
  }
}
