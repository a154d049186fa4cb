package esri.workflow.da

import javax.inject.{Inject, Singleton}

/**
 * The stores of a workflow item's data, in one place.
 */
@Singleton
class Database @Inject()(val jobsDB: JobsDB, val configDB: ConfigDB)
