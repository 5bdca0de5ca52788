/*
 * Exposes the app's server configuration state to UI code and forwards poll interval changes to
 * the configuration repository. A factory built once in the static initializer creates instances
 * through createViewModel. That method takes the MainApplication from the creation extras,
 * initializes it and passes its repository to the constructor. The state object is read from the
 * repository once, at construction, and returned as is afterwards.
 */
package org.jallator.android.moapp2.webview;

import app.MainApplication;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;

import repository.ServerConfigurationRepository;

import state.ServerConfigState;

public final class ServerConfigViewModel extends ViewModel {

   public static final Companion Companion = new Companion(null);
   private static final ViewModelProvider.Factory factory;
   private final ServerConfigurationRepository repository;
   private final ServerConfigState serverConfig;

   static {
      InitializerViewModelFactoryBuilder builder = new InitializerViewModelFactoryBuilder();
      Function1<CreationExtras, ServerConfigViewModel> initializer = given -> createViewModel(given);
      builder.addInitializer(Reflection.getOrCreateKotlinClass(ServerConfigViewModel.class), initializer);
      factory = builder.build();
   }

   public ServerConfigViewModel(ServerConfigurationRepository serverConfigurationRepository) {
      super();
      this.repository = serverConfigurationRepository;
      this.serverConfig = this.repository.getServerConfig();
   }

   // Builds the view model from the repository held by the application
   private static final ServerConfigViewModel createViewModel(CreationExtras extras) {
      CreationExtras.Key<Application> key = ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY;
      // The cast requires the application class to be MainApplication and the extras to carry
      // APPLICATION_KEY.
      MainApplication application = (MainApplication)extras.get(key);
      ServerConfigurationRepository repository = application.getServerConfigurationRepository();
      // initialize runs before the constructor reads getServerConfig from the repository.
      application.initialize();
      return new ServerConfigViewModel(repository);
   }

   public static final ViewModelProvider.Factory getFactory() {
      return factory;
   }

   public final ServerConfigState getServerConfig() {
      return this.serverConfig;
   }

   public final void setPollInterval(long interval) {
      this.repository.setPollInterval(interval);
   }

   /**
    * Gives a second route to the same shared factory through the static Companion field.
    */
   public static final class Companion {

      private Companion() {}

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final ViewModelProvider.Factory getFactory() {
         return ServerConfigViewModel.getFactory();
      }
   }
}
