/*
 * Declares the on-device Room database that holds one table of conversation messages at schema
 * version 8, and builds it with a chain of hand-written upgrades. Each migration only appends
 * nullable or zero-defaulted columns to local_messages, so existing rows keep their data and the
 * new fields start empty or zero. Room runs the registered steps in sequence: for example, a
 * version 4 file goes 4→5→6→7→8. It then checks the resulting table against the entity's expected
 * shape, so each added column must match LocalMessage in name, type and nullability.
 */
package com.example.messapp

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Локальное хранилище сообщений переписки на устройстве (Room/SQLite).
 */
@Database(entities = [LocalMessage::class], version = 8, exportSchema = false)
abstract class LocalDb : RoomDatabase() {
    /**
     * Room supplies the body, and every read and write of local_messages goes through this DAO.
     */
    abstract fun messages(): LocalMessageDao

    companion object {
        /** 2→3: поле `fromUserEquippedBadge` (бейдж отправителя). */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A nullable column with no default needs no rewrite of existing rows, which
                // simply read it as NULL.
                db.execSQL("ALTER TABLE local_messages ADD COLUMN fromUserEquippedBadge TEXT DEFAULT NULL")
            }
        }

        /** 3→4: поле `deleted` (персональное «удалить у себя»). */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite refuses to add a NOT NULL column without a non-null default, so DEFAULT 0
                // is required here, and every existing message becomes not deleted.
                db.execSQL(
                    "ALTER TABLE local_messages " +
                        "ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /** 4→5: поле `readByPeer` (двойная галочка читателя).
         *  Старые строки получают readByPeer=0. */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE local_messages " +
                        "ADD COLUMN readByPeer INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /** 5→6: звонки. kind/callStatus/callDuration — новые NULL-колонки;
         *  старые строки остаются kind=NULL. */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite's ALTER TABLE accepts only one ADD COLUMN per statement, so each call
                // adds a single column.
                db.execSQL("ALTER TABLE local_messages ADD COLUMN kind TEXT DEFAULT NULL")
                db.execSQL(
                    "ALTER TABLE local_messages ADD COLUMN callStatus TEXT DEFAULT NULL"
                )
                db.execSQL(
                    "ALTER TABLE local_messages ADD COLUMN callDuration INTEGER DEFAULT NULL"
                )
            }
        }

        /** 6→7: вложения (файлы, коллажи фото). Чистый ADD COLUMN —
         *  старые строки остаются без вложений (fileUrl=NULL). */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Of these six columns fileSize is the only INTEGER and the rest are TEXT,
                // matching the types that the schema check expects.
                db.execSQL("ALTER TABLE local_messages ADD COLUMN fileUrl TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE local_messages ADD COLUMN fileName TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE local_messages ADD COLUMN fileMime TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE local_messages ADD COLUMN fileSize INTEGER DEFAULT NULL")
                db.execSQL("ALTER TABLE local_messages ADD COLUMN imageUrlsJson TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE local_messages ADD COLUMN albumId TEXT DEFAULT NULL")
            }
        }

        /** 7→8: реакции (emoji) на сообщения. Чистый ADD COLUMN — старые
         *  строки получают reactionsJson=NULL (без реакций). */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE local_messages ADD COLUMN reactionsJson TEXT DEFAULT NULL"
                )
            }
        }

        /**
         * The application context is used so that the database keeps no Activity reachable. The
         * migration list must cover every step from an installed version up to 8. When the entity
         * changes, raise the version in the annotation and append a new step here, because Room
         * validates the final table shape after migrating.
         */
        fun create(context: Context): LocalDb =
            Room.databaseBuilder(
                context.applicationContext,
                LocalDb::class.java,
                "messapp_local.db"
            )
                .addMigrations(
                    MIGRATION_2_3, // 2→3: поле fromUserEquippedBadge (бейдж)
                    MIGRATION_3_4, // 3→4: поле deleted (удалить у себя)
                    MIGRATION_4_5, // 4→5: поле readByPeer (двойная галочка)
                    MIGRATION_5_6, // 5→6: kind/callStatus/callDuration (звонки)
                    MIGRATION_6_7, // 6→7: вложения (файлы/коллажи)
                    MIGRATION_7_8  // 7→8: реакции (emoji)
                )
                .build()
    }
}
