/*
 * Checks a URL string against a per-call URLValidationConfiguration and either returns true or
 * throws InvalidArgumentException. It parses the URL, checks the protocol against an allow-list
 * and the port against a block-list, then branches on the host. An IP literal is matched against
 * blockedHosts as CIDR blocks. Any other host may need to be a valid domain and is compared to
 * blockedHosts by name. Each rejection is written to both the Play logger and the LogWriter before
 * the throw, and the validator keeps no state between calls.
 */
package esri.workflow.utils.security

import java.net.{MalformedURLException, URL}
import java.util.Locale

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{ErrorName, InvalidArgumentException}
import esri.workflow.models.LogWriter
import inet.ipaddr.{IPAddressString, IPAddress}
import javax.inject.{Inject, Singleton}
import play.api.Logger
import org.apache.commons.validator.routines.{DomainValidator, InetAddressValidator}

/**
 * All lists default to empty, so a default configuration rejects every URL at the protocol check,
 * while empty block-lists block nothing.
 */
case class URLValidationConfiguration(allowedProtocols: Seq[String] = Nil, blockedHosts: Seq[String] = Nil, blockedPorts: Seq[Int] = Nil,
                                       allowLocal: Boolean = false, enforceValidDomain: Boolean = false)

@Singleton
class URLValidator @Inject()(logWriter: LogWriter) {

    private val logger: Logger = Logger(this.getClass())

    def validate(url: String, config: URLValidationConfiguration) (implicit ctx: RequestContext): Boolean = {

        val ctxUnkSchema = RequestContext.ctxToCtxUnknownSchema(ctx)

        // Only an empty string gets its own error name; every other rejection below uses
        // WebRequestUrlValidationNotAllowed.
        if (url.isEmpty) {
            val msg = "Url is empty"
            logger.warn(msg)
            logWriter.logWarn(msg)(ctxUnkSchema)
            throw InvalidArgumentException.fromName(ErrorName.WebRequestUrlValidationEmptyUrl)
        }

        val urlObj = try {
            new URL(url)
        } catch {
            case _: MalformedURLException =>
                val msg = s"Malformed URL $url"
                logger.warn(msg)
                logWriter.logWarn(msg)(ctxUnkSchema)
                throw InvalidArgumentException.fromName(ErrorName.WebRequestUrlValidationNotAllowed)
        }

        val protocol = urlObj.getProtocol
        // The brackets are stripped so an IPv6 host such as "[::1]" reaches InetAddressValidator
        // and IPAddressString as "::1".
        val host = urlObj.getHost.replace("[", "").replace("]","")
        val port = urlObj.getPort

        logger.trace(s"Protocol: $protocol, Host: $host, Port: $port")

        // check for allowed protocol
        if (!config.allowedProtocols.contains(protocol)) {
            val msg = s"Denied protocol $protocol"
            logger.warn(msg)
            logWriter.logWarn(msg)(ctxUnkSchema)
            throw InvalidArgumentException.fromName(ErrorName.WebRequestUrlValidationNotAllowed)
        }
        logger.trace(s"Protocol $protocol is allowed")

        // check for blocked port
        if (config.blockedPorts.contains(port)) {
            val msg = s"Denied port $port"
            logger.warn(msg)
            logWriter.logWarn(msg)(ctxUnkSchema)
            throw InvalidArgumentException.fromName(ErrorName.WebRequestUrlValidationNotAllowed)
        }
        logger.trace(s"Port $port is allowed")

        // Only IP literals take this branch, so each blockedHosts entry is read as an address or
        // CIDR block here.
        if (InetAddressValidator.getInstance().isValid(host)) {
            // Check for blocked IP address
            if (config.blockedHosts.exists(blockedHost => cidrBlockContains(blockedHost, host))) {
                val msg = s"Denied IP address $host"
                logger.warn(msg)
                logWriter.logWarn(msg)(ctxUnkSchema)
                throw InvalidArgumentException.fromName(ErrorName.WebRequestUrlValidationNotAllowed)
            }
            logger.trace(s"IP address host $host is allowed")
        } else {
            // Check for valid domain
            if (config.enforceValidDomain && !DomainValidator.getInstance(config.allowLocal).isValid(host)) {
                val msg = s"Denied host $host. Host is not a valid IP address or domain"
                logger.warn(msg)
                logWriter.logWarn(msg)(ctxUnkSchema)
                throw InvalidArgumentException.fromName(ErrorName.WebRequestUrlValidationNotAllowed)
            }

            // Check for blocked domain, in any letter case and with or without a trailing dot
            if (config.blockedHosts.exists(_.toLowerCase(Locale.ROOT).stripSuffix(".") == host.toLowerCase(Locale.ROOT).stripSuffix("."))) {
                val msg = s"Denied domain host $host"
                logger.warn(msg)
                logWriter.logWarn(msg)(ctxUnkSchema)
                throw InvalidArgumentException.fromName(ErrorName.WebRequestUrlValidationNotAllowed)
            }
            logger.trace(s"Domain host $host allowed")
        }

        // Reached only after every check passes, so callers never receive false.
        true
    }

    private def cidrBlockContains(cidrBlockToDeny: String, addressToCheck: String): Boolean = {
      // a domain entry has no address: it never blocks an IP host
      val address: IPAddress = new IPAddressString(addressToCheck).getAddress
      Option(new IPAddressString(cidrBlockToDeny).getAddress).exists(_.toPrefixBlock.contains(address))
    }
}
