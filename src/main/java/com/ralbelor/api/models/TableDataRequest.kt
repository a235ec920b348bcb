/*
 * Request body for table data that names a patient and a procedure and which columns to include or
 * hide; Gson writes access_token, included_columns and hidden_columns in snake_case.
 */
package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every field is mutable and nullable, so a request can be built first and filled in later.
 */
data class TableDataRequest(@SerializedName("access_token")
                            var accessToken: String?,
                            var patient: String?,
                            var procedure: String?,
                            @SerializedName("included_columns")
                            var includedColumns: String?,
                            @SerializedName("hidden_columns")
                            var hiddenColumns: String?) {
}
