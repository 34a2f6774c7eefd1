package com.miravo.xentrop.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.miravo.xentrop.data.converter.Converters
import com.miravo.xentrop.data.dao.CallDao
import com.miravo.xentrop.data.dao.CallSessionDao
import com.miravo.xentrop.data.dao.ConsumedRelayBlobDao
import com.miravo.xentrop.data.dao.ContactDao
import com.miravo.xentrop.data.dao.ConversationDao
import com.miravo.xentrop.data.dao.DeliveryReceiptDao
import com.miravo.xentrop.data.dao.IdentityConflictDao
import com.miravo.xentrop.data.dao.MessageDao
import com.miravo.xentrop.data.dao.OutboxDao
import com.miravo.xentrop.data.dao.PendingIdentityMessageDao
import com.miravo.xentrop.data.dao.SendTransactionDao
import com.miravo.xentrop.data.dao.WakeupEventDao
import com.miravo.xentrop.data.entity.CallEntity
import com.miravo.xentrop.data.entity.CallSessionEntity
import com.miravo.xentrop.data.entity.ConsumedRelayBlobEntity
import com.miravo.xentrop.data.entity.ContactEntity
import com.miravo.xentrop.data.entity.ConversationEntity
import com.miravo.xentrop.data.entity.DeliveryReceiptEntity
import com.miravo.xentrop.data.entity.IdentityConflictEntity
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.data.entity.MessageFts
import com.miravo.xentrop.data.entity.OutboxEntity
import com.miravo.xentrop.data.entity.PendingIdentityMessageEntity
import com.miravo.xentrop.data.entity.WakeupEventEntity

/**
 * The app's Room database, stored in the file [DATABASE_NAME].
 */
@Database(
    entities = [
        ConversationEntity::class,
        MessageEntity::class,
        MessageFts::class,
        ContactEntity::class,
        OutboxEntity::class,
        CallEntity::class,
        CallSessionEntity::class,
        DeliveryReceiptEntity::class,
        PendingIdentityMessageEntity::class,
        IdentityConflictEntity::class,
        WakeupEventEntity::class,
        ConsumedRelayBlobEntity::class,
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class XentropDatabase : RoomDatabase() {
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao
    abstract fun contactDao(): ContactDao
    abstract fun outboxDao(): OutboxDao
    abstract fun callDao(): CallDao
    abstract fun callSessionDao(): CallSessionDao
    abstract fun sendTransactionDao(): SendTransactionDao
    abstract fun deliveryReceiptDao(): DeliveryReceiptDao
    abstract fun pendingIdentityMessageDao(): PendingIdentityMessageDao
    abstract fun identityConflictDao(): IdentityConflictDao
    abstract fun wakeupEventDao(): WakeupEventDao
    abstract fun consumedRelayBlobDao(): ConsumedRelayBlobDao

    companion object {
        const val DATABASE_NAME = "xentrop.db"

        private val instances = HashMap<Context, XentropDatabase>()

        /** One open database per application object. */
        fun getInstance(context: Context): XentropDatabase {
            val appContext = context.applicationContext
            return synchronized(this) {
                instances.getOrPut(appContext) {
                    Room.databaseBuilder(appContext, XentropDatabase::class.java, DATABASE_NAME).build()
                }
            }
        }
    }
}
