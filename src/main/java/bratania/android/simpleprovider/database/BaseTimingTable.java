package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * A table whose rows keep when they were created and last modified (milliseconds), filled in by
 * the provider.
 */
public interface BaseTimingTable extends BaseTable {

    /**
     * Milliseconds, kept as INTEGER; every subtype also has _id.
     */
    @Column(type = Column.Type.INTEGER)
    String _DATE_CREATED = "_date_created";

    @Column(type = Column.Type.INTEGER)
    String _DATE_MODIFIED = "_date_modified";
}
