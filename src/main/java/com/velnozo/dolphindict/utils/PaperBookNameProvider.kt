/*
 * Holds the names of the Paper storage books the app uses and wipes them. destroyAllBooks destroys
 * the default, home cover, user info and API cache books but leaves the device book, so data
 * stored under that name survives.
 */
package com.velnozo.dolphindict.utils

import io.paperdb.Paper

class PaperBookNameProvider {
    companion object {
        private val defaultBookKey = "paper_book_default"
        private val homeCoverKey = "paper_book_home_cover"
        private val userInfoKey = "paper_book_user_info"
        private val apiCacheKey = "paper_book_api_cache"
        private val deviceKey = "Device"

        fun getDefaultBookKey(): String {
            return defaultBookKey
        }

        fun getHomeCoverKey(): String {
            return homeCoverKey
        }

        fun getUserInfoKey(): String {
            return userInfoKey
        }

        fun getApiCacheKey(): String {
            return apiCacheKey
        }

        fun getDeviceKey(): String {
            return deviceKey
        }

        fun destroyAllBooks() {
            Paper.book(PaperBookNameProvider.defaultBookKey).destroy()
            Paper.book(PaperBookNameProvider.homeCoverKey).destroy()
            Paper.book(PaperBookNameProvider.userInfoKey).destroy()
            Paper.book(PaperBookNameProvider.apiCacheKey).destroy()
        }
    }

}
