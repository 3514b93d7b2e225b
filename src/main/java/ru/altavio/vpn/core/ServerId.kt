/*
 * Derives the comparison keys for servers from a Profile's address fields.
 */
package ru.altavio.vpn.core

/**
 * Стабильный идентификатор сервера.
 *
 * Идентичность = endpoint + id + path + serviceName, в нижнем регистре.
 * Name (remarks) в неё НЕ входит. Соответственно два сервера на одном адресе/порте
 * с разным id различаются.
 */
object ServerId {
    fun endpoint(p: Profile): String = "${p.address}:${p.port}".lowercase()
    /**
     * Example: address Host.com, port 443, id A, path /ws and empty serviceName give
     * host.com:443|a|/ws|.
     */
    fun identity(p: Profile): String =
        "${endpoint(p)}|${p.id}|${p.path}|${p.serviceName}".lowercase()
}
