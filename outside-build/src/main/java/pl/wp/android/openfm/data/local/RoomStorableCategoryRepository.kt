/*
 * Caches categories and their stations in local DAOs and reads them back as domain Category lists.
 * Reads go through the join DAO and a mapper from category-with-stations entities. Saving writes
 * the category rows, then the stations of every category, then clears all station-to-category join
 * rows and inserts fresh ones per category, each step starting only after the previous one
 * completes.
 */
package pl.wp.android.openfm.data.local

import app.radio.core.common.data.CategoryRepositoryBase
import app.radio.core.common.data.dao.CategoryDao
import app.radio.core.common.data.dao.CategoryDataStore
import app.radio.core.common.data.dao.StationDao
import app.radio.core.common.domain.mapper.category.CategoryEntityStore
import app.radio.core.common.domain.mapper.category.CategoryLocalStore
import app.radio.core.common.domain.mapper.category.CategoryEntityMapper
import app.radio.core.common.domain.mapper.station.StationEntityMapper
import app.radio.core.common.domain.model.Category
import app.radio.core.common.domain.model.Station
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

class RoomStorableCategoryRepository(
    private val categoryDao: CategoryDataStore,
    private val stationDao: StationDao,
    private val stationWithCategoryDao: CategoryDao,
    private val categoryToCategoryEntityMapper: CategoryEntityStore,
    private val stationToStationEntityMapper: StationEntityMapper,
    private val categoryToStationToCategoryJoinMapper: CategoryLocalStore,
    private val categoryWithStationsEntityToCategoryMapper: CategoryEntityMapper,
) : CategoryRepositoryBase {

    /**
     * Empty mapped lists are dropped, and a list equal by List.equals to the previous emission is
     * skipped, so subscribers never get an empty cache or a repeated list.
     */
    override fun observeCategoriesWithStations(): Observable<List<Category>> =
        stationWithCategoryDao.observeCategoriesWithStations()
            .map(categoryWithStationsEntityToCategoryMapper::mapList)
            .filter { categories -> categories.isNotEmpty() }
            .distinctUntilChanged()

    /**
     * One-shot read; unlike the observable version, an empty list is passed through.
     */
    override fun getCategoriesWithStations(): Single<List<Category>> = stationWithCategoryDao.getCategoriesWithStations()
        .map(categoryWithStationsEntityToCategoryMapper::mapList)

    /**
     * With an empty category list, deleteAll still runs, so all join rows are cleared and none are
     * inserted. The entity lists are built when this method is called, not on subscription.
     */
    override fun saveCategories(categories: List<Category>): Completable =
        categoryDao.insertAll(mapCategoryToCategoryEntityList(categories))
            .andThen(mapCategoryListToStationList(categories))
            .flatMapCompletable { stations -> stationDao.insertAll(mapStationListToStationEntityList(stations)) }
            .andThen(stationWithCategoryDao.deleteAll())
            .andThen(Observable.fromIterable(categories))
            .flatMapCompletable { category ->
                stationWithCategoryDao.insertAll(mapCategoryToStationToCategoryJoinList(category))
            }

    /**
     * A station listed in two categories is added twice; categories with 3 and 2 stations give a
     * list of 5.
     */
    private fun mapCategoryListToStationList(categories: List<Category>): Single<List<Station>> {
        val allCategoryStations = arrayListOf<Station>()
        for (category in categories) {
            allCategoryStations.addAll(category.stations)
        }
        return Single.just(allCategoryStations)
    }

    private fun mapStationListToStationEntityList(stations: List<Station>) =
        stationToStationEntityMapper.mapList(stations)

    private fun mapCategoryToStationToCategoryJoinList(category: Category) =
        categoryToStationToCategoryJoinMapper.map(category)

    private fun mapCategoryToCategoryEntityList(
        categories: List<Category>
    ) = categoryToCategoryEntityMapper.mapList(categories)
}
