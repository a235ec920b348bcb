/*
 * Two integer constants, header 0 and item 1, reachable from Java through the FavoritesActivityKt
 * class.
 */
@file:JvmName("FavoritesActivityKt")

package com.ralbelor.v2.setting

const val FAVORITE_HEADER = 0

const val FAVORITE_ITEM = 1
