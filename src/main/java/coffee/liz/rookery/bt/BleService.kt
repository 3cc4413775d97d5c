/*
 * Holds one GATT service UUID and its characteristics, as returned by discoverServices.
 */
package coffee.liz.rookery.bt

data class BleService(
    val uuid: String,
    val characteristics: List<BleCharacteristic>,
)
