package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * A table with an integer primary key {@value #_ID}.
 */
public interface BaseTable extends BaseEmptyTable {

    /**
     * Inherited by every subtype, so each of their tables has this key.
     */
    @Column(type = Column.Type.INTEGER, primaryKey = true, autoIncrement = true)
    String _ID = "_id";
}
