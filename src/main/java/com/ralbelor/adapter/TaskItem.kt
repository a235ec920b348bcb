/*
 * One adapter row: a type code, plus a header title and color, or a task.
 */
package com.ralbelor.adapter

import com.ralbelor.db.model.Task

data class TaskItem(val type: Int, val title: String? = null, val color: Int? = null, val task: Task? = null)
