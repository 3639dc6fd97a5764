/*
 * Decodes one record of a write-ahead log into an entry by reading a type byte and then the fields
 * for that type from the shared record reader. Header records register themselves in the owner's
 * entriesById map, and table definition records add a schema to tableMetas. Insert, update, delete
 * and end records find their schema by index in tableMetas and copy user and host from the header
 * with the same id. Entries therefore depend on records being read in log order, one after
 * another, through a single AuditLogQuery.
 */
package app.sales;

import java.io.IOException;

import lib.util.XDate;
import lib.util.XTime;

/**
 * The type holds the record code: 0 header, 1 table definition, 2 insert, 3 update, 4 delete, 5 or
 * 6 end, and 7 when reading stopped with no file left.
 */
final class AuditLogEntry {
    int type;
    int id;
    Row oldRow;
    Row newRow;
    String user;
    String host;
    XDate date;
    XTime time;
    final AuditLogQuery owner;

    AuditLogEntry(AuditLogQuery query, WalFileReader walReader, WalRecordReader walCursor) {
        owner = query;

        while (true) {
            try {
                // Any code outside 0 to 6 is treated like a read failure and handled by the catch
                // below.
                switch(this.type = walCursor.readByte()) {
                    case 0:
                        this.readHeader(walCursor);
                        break;
                    case 1:
                        this.readTableDefinition(walCursor);
                        break;
                    case 2:
                        this.readInsert(walCursor);
                        break;
                    case 3:
                        this.readUpdate(walCursor);
                        break;
                    case 4:
                        this.readDelete(walCursor);
                        break;
                    case 5:
                    case 6:
                        this.readEnd(walCursor);
                        break;
                    default:
                        throw new IOException();
                }

                // Every entry, header or not, takes the date and time of the last header read,
                // because readHeader stores them on the owner.
                this.date = query.fromDate;
                this.time = query.toDate;
                return;
            } catch (IOException ex) {
                // a broken record ends the current file; go on with the next one if any
                if (!walReader.hasMore()) {
                    // Type 7 tells AuditLogQuery.advance that the log is exhausted.
                    this.type = 7;
                    return;
                }
            }
        }
    }

    private void readInsert(WalRecordReader log) throws IOException {
        this.id = log.readInt();
        TableSchema metadata = (TableSchema) owner.tableMetas.get(log.readShort());
        this.newRow = new Row(metadata, log);
        log.finishRecord();
        this.linkPrevious();
    }

    private void readUpdate(WalRecordReader log) throws IOException {
        this.id = log.readInt();
        TableSchema metadata = (TableSchema) owner.tableMetas.get(log.readShort());
        this.oldRow = new Row(metadata, log);
        this.newRow = new Row(metadata, log);
        log.finishRecord();
        this.linkPrevious();
    }

    private void readDelete(WalRecordReader log) throws IOException {
        this.id = log.readInt();
        TableSchema metadata = (TableSchema) owner.tableMetas.get(log.readShort());
        this.oldRow = new Row(metadata, log);
        log.finishRecord();
        this.linkPrevious();
    }

    private void readTableDefinition(WalRecordReader log) throws IOException {
        String schema = "DBA";
        String table = log.readString();
        // Character 46 is '.', so a name such as SALES.ORDERS splits into schema SALES and table
        // ORDERS, while a name without a dot keeps schema DBA.
        int pos = table.indexOf(46);
        if (pos != -1) {
            schema = table.substring(0, pos);
            table = table.substring(pos + 1);
        }

        TableSchema metadata = new TableSchema(schema, table, null);
        short columnCount = log.readShort();

        for (int i = 0; i < columnCount; ++i) {
            metadata.addColumn(log.readString(), log.readShort(), log.readInt(), true);
        }

        // Schemas get indexes 0, 1, 2 in reading order, and that index is the short that insert,
        // update and delete records use to find their schema.
        owner.tableMetas.put(owner.tableMetas.size(), metadata);
    }

    private void readHeader(WalRecordReader log) throws IOException {
        this.id = log.readInt();
        this.user = log.readString();
        this.host = log.readString();
        this.date = owner.fromDate = log.readDate();
        this.time = owner.toDate = log.readTime();
        // A header with id 1 starts a fresh sequence, so earlier headers and table indexes are
        // dropped before this header is stored.
        if (this.id == 1) {
            owner.entriesById.clear();
            owner.tableMetas.clear();
        }

        owner.entriesById.put(this.id, this);
    }

    private void readEnd(WalRecordReader log) throws IOException {
        this.id = log.readInt();
        this.linkPrevious();
    }

    private void linkPrevious() {
        // Records without a matching header get null user and host.
        AuditLogEntry transaction = (AuditLogEntry) owner.entriesById.get(this.id);
        this.user = transaction == null ? null : transaction.user;
        this.host = transaction == null ? null : transaction.host;
    }

    /**
     * Prefers the old row's schema, so updates and deletes name their table from it; headers,
     * definitions and end records give null.
     */
    final String getTableName() {
        if (this.oldRow != null) {
            return this.oldRow.getSchema().getName();
        } else {
            return this.newRow != null ? this.newRow.getSchema().getName() : null;
        }
    }
}
