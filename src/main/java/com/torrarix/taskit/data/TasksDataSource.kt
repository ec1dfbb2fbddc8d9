/*
 * Room data-access interface for the task table, giving single-row insert, update and delete, plus
 * reads of every row or of one row by id.
 */
package com.torrarix.taskit.data

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import com.torrarix.taskit.data.models.Task

@Dao
interface TasksDataSource {
    /**
     * With Room's default conflict strategy, inserting a Task whose id already exists fails; id 0
     * lets Room generate a new one.
     */
    @Insert
    fun add(task: Task)

    @Update
    fun update(task: Task)

    @Delete
    fun delete(task: Task)

    @Query("SELECT * FROM task")
    fun getAll(): List<Task>?

    @Query("SELECT * FROM task WHERE id LIKE :taskId")
    fun getById(taskId: String): Task
}
