package coffee.liz.rookery.bt

import com.juul.kable.characteristicOf
import kotlin.uuid.Uuid

/**
 * Uuid.parse throws if either string is not a valid UUID.
 */
internal fun char(service: String, characteristic: String) =
    characteristicOf(Uuid.parse(service), Uuid.parse(characteristic))
