/*
 * Row type codes that TaskItem.type holds and TaskAdapter switches on.
 */
@file:JvmName("TaskAdapterKt")

package com.ralbelor.adapter

const val TASK_HEADER = 0

const val TASK_ITEM = 1

const val NO_TASK_ITEM = 2
