/*
 * Answers station lookups and counts for PlayerContext, all through the CategoryDao. Counts pass
 * through as returned, while single-station lookups map the entity to a Station.
 */
package pl.wp.android.openfm.data.local

import com.radio.app.core.data.PlayerContext
import com.radio.app.core.data.dao.CategoryDao
import com.radio.app.core.data.dao.StationDao
import com.radio.app.core.domain.mapper.station.StationEntityMapper
import com.radio.app.core.domain.mapper.station.StationLocalStore
import com.radio.app.core.domain.model.Station
import io.reactivex.Single

class RoomStationRepository(
    stationDao: StationDao,
    private val stationWithCategoryDao: CategoryDao,
    private val stationToStationEntityMapper: StationEntityMapper,
    private val stationEntityToStationMapper: StationLocalStore
) : PlayerContext {

    override fun getStationCount(): Single<Int> {
        return stationWithCategoryDao.getStationCount()
    }

    /**
     * Which row counts as the lowest position is decided by the DAO query; an error from it, such
     * as no match, passes through unmapped.
     */
    override fun getStationByIdWithLowestPosition(stationId: Int): Single<Station> {
        return stationWithCategoryDao.getStationWithLowestPosition(stationId)
            .map(stationEntityToStationMapper::map)
    }

    override fun getStationCountForCategory(categoryId: Int): Single<Int> {
        return stationWithCategoryDao.getStationCountForCategory(categoryId)
    }

    override fun getStation(stationId: Int): Single<Station> {
        return stationWithCategoryDao.getStation(stationId)
            .map(stationEntityToStationMapper::map)
    }

    /**
     * Both bounds go to the query unchanged; whether they are inclusive depends on the DAO.
     */
    override fun getStationCountInRange(startPosition: Int, endPosition: Int): Single<Int> {
        return stationWithCategoryDao.getStationCountInRange(startPosition, endPosition)
    }
}
