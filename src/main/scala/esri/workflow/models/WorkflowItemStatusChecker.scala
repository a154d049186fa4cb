/*
 * Reports an item's creation status and any stored error from the ItemCreationInfo cached under a
 * key built from its id, giving None on a cache miss. Entries still Executing or Upgrading more
 * than ten minutes after their timestamp are reported as Failed, keeping their error, while the
 * cached entry is left unchanged.
 */
package esri.workflow.models

import esri.workflow.models.rest.ErrorInfo
import esri.workflow.utils.ZonedDateTimeFactory
import play.api.cache.AsyncCacheApi

import java.time.Duration
import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

@Singleton
class WorkflowItemStatusChecker @Inject()(cache: AsyncCacheApi, dateTimeFactory: ZonedDateTimeFactory, implicit val ec: ExecutionContext) {

  def getItemCreationStatus(itemId: String): Future[Option[(ItemCreationStatus, Option[ErrorInfo])]] = {
    val cacheKey = ItemCreationInfo.buildCacheKey(itemId)
    cache.get[ItemCreationInfo](cacheKey).map(res => res.map(itemCreationInfo => {
      itemCreationInfo.itemCreationStatus match {
        case ItemCreationStatus.Executing | ItemCreationStatus.Upgrading =>
          // an item still in progress after more than 10 minutes is reported as failed
          val timeStamp =itemCreationInfo.timestamp
          val currentTime = dateTimeFactory.now()
          val duration = Duration.between(timeStamp, currentTime)
          // toMinutes truncates, so an entry 10 minutes 59 seconds old still counts as in progress
          // and one 11 minutes old becomes Failed. A timestamp later than now gives a negative
          // duration and is never failed.
          duration.toMinutes > 10L match {
            case true =>
              (ItemCreationStatus.Failed, itemCreationInfo.error)
            case _ =>
              (itemCreationInfo.itemCreationStatus, itemCreationInfo.error)
          }
        case _ =>
          (itemCreationInfo.itemCreationStatus, itemCreationInfo.error)
      }
    }))
  }
}
