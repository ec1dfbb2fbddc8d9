/*
 * Task is both a Room row and a Parcelable, so the same object is stored in the task table and
 * carried in Intent extras to the alarm and notification receivers. The Parcel constructor reads
 * the fields back in exactly the order writeToParcel writes them: id, detail, date, dateDisplay,
 * then the two flags as bytes.
 */
package com.torrarix.taskit.data.models

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.os.Parcel
import android.os.Parcelable

/**
 *
 * @param date is the date in millis.
 * @param dateDisplay is the date formatted for display.
 * @param hasPriority to set task priority to high
 *
 */
@Entity
data class Task(
        @PrimaryKey(autoGenerate = true)
        var id: Int = 0,
        @ColumnInfo(name = "task_details")
        var detail: String = "",
        var date: Long = 0L,
        var dateDisplay: String = "",
        var hasPriority: Boolean = false,
        var completed: Boolean = false
) : Parcelable {

    /**
     * Must read in the same order writeToParcel writes; reordering one side without the other
     * shifts every later field into the wrong property.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(detail)
        parcel.writeLong(date)
        parcel.writeString(dateDisplay)
        // Booleans travel as one byte, 1 or 0; the reader treats any nonzero byte as true.
        parcel.writeByte(if (hasPriority) 1 else 0)
        parcel.writeByte(if (completed) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android framework finds it when it rebuilds a Task from an Intent
     * extra.
     */
    companion object CREATOR : Parcelable.Creator<Task> {
        override fun createFromParcel(parcel: Parcel): Task {
            return Task(parcel)
        }

        override fun newArray(size: Int): Array<Task?> {
            return arrayOfNulls(size)
        }
    }
}
