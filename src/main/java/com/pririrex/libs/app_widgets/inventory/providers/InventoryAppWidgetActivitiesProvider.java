/*
 * Declares through annotations the table of activities placed in inventory widget slots. Each row
 * ties a widget id and a slot index to an activity's package and class, with an optional icon URI.
 * The settings editor deletes and inserts these rows as slots change.
 */
package com.pririrex.libs.app_widgets.inventory.providers;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;

/**
 * The activities that the inventory app widgets hold: one row a filled slot.
 */
public class InventoryAppWidgetActivitiesProvider extends SimpleProvider {

    @Override
    protected String getDatabaseFileName() {
        return "inventory-app-widget.cafd8269-f250-435a-a668-f5ca9136a95b.activities.sqlite";
    }

    /**
     * No column here is marked unique. Keeping one row per widget and slot depends on the editor
     * deleting before it inserts.
     */
    @Table(value = "inventory_app_widget_activities", defaultSortOrder = InventoryAppWidgetActivities.COLUMN_ITEM_ORDER)
    public interface InventoryAppWidgetActivities extends BaseTimingTable {

        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_APP_WIDGET_ID = "app_widget_id";

        /** The slot's index in the widget's theme. */
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_ITEM_ORDER = "item_order";

        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_PACKAGE = "package";

        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_CLASS = "class";

        /**
         * The only column that may be null, because an offered activity can have no icon URI.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_ICON_URI = "icon_uri";
    }
}
