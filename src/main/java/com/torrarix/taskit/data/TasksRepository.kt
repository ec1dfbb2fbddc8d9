/*
 * Room database over the Task table at schema version 2, reached through one lazily built instance
 * per process whose getDao supplies the TasksDataSource queries.
 */
package com.torrarix.taskit.data

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

import com.torrarix.taskit.data.models.Task

@Database(entities = [Task::class], version = 2, exportSchema = false)
abstract class TasksRepository: RoomDatabase() {

    companion object {

        private var INSTANCE: TasksRepository? = null

        fun getInstance(context: Context): TasksRepository {

            // The first call builds the database; later calls return the same instance.
            if(INSTANCE == null) {
                INSTANCE = create(context)
            }

            return INSTANCE!!
        }

        private fun create(context: Context): TasksRepository {
            // Built on the application context so no Activity is held, and main-thread queries are
            // allowed because ScheduleTaskReceiver updates tasks directly inside onReceive.
            return Room.databaseBuilder(
                    context.applicationContext,
                    TasksRepository::class.java,
                    "tasks")
                    .allowMainThreadQueries()
                    .build()
        }

    }

    abstract fun getDao(): TasksDataSource
}
