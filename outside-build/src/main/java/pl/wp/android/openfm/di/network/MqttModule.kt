/*
 * Registers Koin singletons for MQTT: in-memory persistence, a Paho client built on it, and a
 * ConfigProvider.
 */
package pl.wp.android.openfm.di.network

import org.eclipse.paho.client.mqttv3.IMqttClient
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttClientPersistence
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.koin.dsl.module
import radio.mobile.app.core.messaging.config.ConfigProvider
import radio.mobile.app.core.messaging.config.ConfigProviderImpl

val mqttModule = module {

    single<MqttClientPersistence> { MemoryPersistence() }

    single<IMqttClient> {
        // The nanoTime suffix makes the client ID differ between app runs; as a single, it is
        // computed once per container.
        val clientId = "paho" + System.nanoTime()
        MqttClient("tcp://mqtt.broker.example:1883", clientId, get())
    }

    single<ConfigProvider> { ConfigProviderImpl(get()) }
}
