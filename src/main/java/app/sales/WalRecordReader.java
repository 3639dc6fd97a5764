package app.sales;

import java.io.IOException;

/**
 * Registros de los WAL que lee un WalFileReader, con la forma que les da WalRecord.writeTo.
 */
final class WalRecordReader extends DataInput2 {
    private final WalFileReader files;

    WalRecordReader(WalFileReader files) {
        this.files = files;
    }

    @Override
    public int read() throws IOException {
        return files.read();
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        return files.read(data, offset, length);
    }

    /**
     * Salta el final de un cambio (alta, modificación o baja) tras sus filas: el número de fila y
     * la posición del cambio anterior de la transacción.
     */
    void finishRecord() throws IOException {
        readInt();
        readLong();
    }
}
