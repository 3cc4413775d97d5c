package com.norlenex.kable

import kotlin.uuid.Uuid

interface Advertisement {
    public val name: String?
    public val peripheralName: String?
    public val identifier: Identifier
    /**
     * Null is distinct from false, so don't coerce it to false.
     */
    public val isConnectable: Boolean?
    public val rssi: Int
    public val txPower: Int?
    public val uuids: List<Uuid>
    public fun serviceData(uuid: Uuid): ByteArray?
    public fun manufacturerData(companyIdentifierCode: Int): ByteArray?
    public val manufacturerData: ManufacturerData?
}
