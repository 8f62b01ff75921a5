/*
 * Totals the response data bytes of every Modbus frame under a tree item's parent, including the
 * item itself, by function code and quantity.
 */
package it.zalmevan.modbus.utils;

import javafx.scene.control.TreeItem;

public class RadioMessage {

    public Integer getBytesUsed(TreeItem treeItem){
        Integer bytesUsed = 0;
        Integer bytesFrame = 0;
        byte functionCode = 0;
        Integer quantity = 0;

        // The item must have a parent, because it is counted together with all its siblings.
        int size = treeItem.getParent().getChildren().size();

        // sum the response bytes of every frame among the item's siblings
        for (int i = 0; i < size; i++) {
            bytesFrame = 0;
            TreeItem item = (TreeItem) treeItem.getParent().getChildren().get(i);
            functionCode = ((ModbusFrame) item.getValue()).getFunctionCodeIndex();
            quantity = ((ModbusFrame) item.getValue()).getQuantity();

            switch ( functionCode ) {
                // read coil/discrete inputs
                case 0x01:
                case 0x02:
                    if (0 < quantity  && quantity < 2001) {
                        // This computes ceil(quantity / 8). For example, 17 coils loops twice (17,
                        // 9, 1) and then adds one, giving 3 bytes. Quantities outside 1 to 2000
                        // add nothing.
                        while (quantity > 8) {
                            quantity -= 8;
                            bytesFrame++;
                        }
                        bytesFrame++;
                    }
                    break;
                // read input/holding registers
                case 0x03:
                case 0x04:
                    // Each register takes two bytes, so 10 registers give 20, with no range check.
                    bytesFrame = quantity * 2;
                    break;

                default:
                    // Any other function code adds no bytes to the total.
                    bytesFrame = 0;
                    break;
            }
            bytesUsed += bytesFrame;
        }
        return bytesUsed;
    }
}
