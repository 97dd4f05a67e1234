/*
 * Keeps per-station favorite flags in the database and exposes them as domain
 * FavoriteStationStatus values. It uses one mapper per direction, plus a station mapper for the
 * favorites list. Updates map and then upsert; single lookups and observed streams read through
 * the DAO and map back. Only the per-station stream supplies a default when no row exists.
 */
package pl.wp.android.openfm.data.local

import com.radio.app.core.data.FavoriteStationDependency
import com.radio.app.core.data.dao.FavoriteStationDao
import com.radio.app.core.data.entity.FavoriteStationStatusEntity
import com.radio.app.core.domain.mapper.favorite.FavoriteStationLocalStore
import com.radio.app.core.domain.mapper.favorite.FavoriteStationMapper
import com.radio.app.core.domain.mapper.station.StationLocalStore
import com.radio.app.core.domain.model.Station
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import pl.wp.android.openfm.domain.model.FavoriteStationStatus

class RoomFavoriteStationStatusRepository(
    private val favoriteStationStatusDao: FavoriteStationDao,
    private val favoriteStationStatusToFavoriteStationStatusEntityMapper: FavoriteStationMapper,
    private val favoriteStationStatusEntityToFavoriteStationStatusMapper: FavoriteStationLocalStore,
    private val stationEntityToStationMapper: StationLocalStore
) : FavoriteStationDependency {
    override fun updateFavoriteStationStatus(favoriteStationStatus: FavoriteStationStatus): Completable {
        return favoriteStationStatusDao.upsert(favoriteStationStatusToFavoriteStationStatusEntityMapper.map(favoriteStationStatus))
    }

    /**
     * The DAO emits a list on each change. For station 5 with no row, the empty list becomes
     * FavoriteStationStatusEntity(5, false); when there are several rows, only the first is used.
     */
    override fun observeFavoriteStationStatus(stationId: Int): Observable<FavoriteStationStatus> {
        return favoriteStationStatusDao.observeByStationId(stationId)
            // Without a stored status the station counts as not favorite
            .map { if (it.isEmpty()) FavoriteStationStatusEntity(stationId, false) else it.first() }
            .map { favoriteStationStatusEntityToFavoriteStationStatusMapper.map(it) }
    }

    /**
     * There is no fallback here, so whatever error the DAO signals, such as a missing row, reaches
     * the subscriber.
     */
    override fun getFavoriteStationStatus(stationId: Int): Single<FavoriteStationStatus> {
        return favoriteStationStatusDao.getByStationId(stationId)
            .map { favoriteStationStatusEntityToFavoriteStationStatusMapper.map(it) }
    }

    /**
     * The result of getAll goes through the station mapper, not the status mapper, so this yields
     * Station objects.
     */
    override fun getFavoriteStations(): Single<List<Station>> {
        return favoriteStationStatusDao.getAll().map { stationEntityToStationMapper.mapList(it) }
    }

    override fun observeAllFavoriteStationsStatuses(): Observable<List<FavoriteStationStatus>> {
        return favoriteStationStatusDao.observeAll()
            .map { favoriteStationStatusEntityToFavoriteStationStatusMapper.mapList(it) }
    }
}
