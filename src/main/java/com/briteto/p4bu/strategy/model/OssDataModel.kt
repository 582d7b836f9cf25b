/*
 * Keeps an object key and version with a payload held only as compressed bytes; dataValue
 * compresses on each set and decompresses on each get through StatusReporter.
 */
package com.briteto.p4bu.strategy.model

import com.briteto.p4bu.common.utils.StatusReporter

class OssDataModel(objectKey: String) {
    var objectKey: String = objectKey
    var dataVersion: Long = 0

    /**
     * json String 对象压缩
     */
    var dataCompressValue: ByteArray = byteArrayOf()

    var dataValue:String
    get() = StatusReporter.getInstance().decompress(dataCompressValue)
    set(value) {
        dataCompressValue = StatusReporter.getInstance().compress(value)
    }
}
