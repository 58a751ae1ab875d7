package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/** Some endpoints wrap their list as { "data": [...] } without pagination. */
@Serializable
data class DataList<T>(val data: List<T>)
