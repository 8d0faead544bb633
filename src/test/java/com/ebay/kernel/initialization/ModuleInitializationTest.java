/*
 * Exercises module start-up. ParallelModuleListLoader reads a text list of module class names and
 * returns their instances. A processor from InitializationProcessorFactory initializes each module
 * after its dependencies and shuts them down in reverse. A failed module stops its dependents, and
 * a dependency cycle is refused as the processor is built. LazyInitializationHelper runs only
 * command registration first and the rest on the first command. Each test module's initializables
 * append to the shared s_events list, which tests clear before acting and compare afterwards.
 */
package com.ebay.kernel.initialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

/**
 * Job E5: the modules named in a module list are loaded by ParallelModuleListLoader and
 * initialized after the modules they depend on, the way PrimordialInitializer starts them;
 * a list naming a class that does not exist fails the load.
 */
public class ModuleInitializationTest {

	/** What the test modules' initializables did, in order. */
	static final List<String> s_events = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Appends "init <name>" and "shutdown <name>" to s_events, which gives the order checks their
	 * entries.
	 */
	static class Recorder extends BaseInitializable {
		private final String m_name;

		Recorder(String name) {
			m_name = name;
		}

		@Override
		protected void initialize(InitializationContext context) {
			s_events.add("init " + m_name);
		}

		@Override
		protected void shutdown(InitializationContext context) {
			s_events.add("shutdown " + m_name);
		}
	}

	/** A module nothing else has to start before. */
	public static class ServiceModule extends BaseModule {
		/**
		 * Each module is a singleton created when its class initializes, and the containsAll check
		 * expects the loader to return these same instances.
		 */
		private static final ServiceModule s_instance = new ServiceModule();

		public static ModuleInterface getInstance() {
			return s_instance;
		}

		private ServiceModule() {
			// The instance-initializer block of the anonymous manager subclass registers the
			// recorder while the manager is built; the empty dependency array means nothing must
			// start first.
			super(new BaseInitializationManager(new ModuleInterface[0]) {
				{
					getInitializationHelper().add(new Recorder("service"));
				}
			});
		}
	}

	/** A module that needs ServiceModule started first. */
	public static class AppModule extends BaseModule {
		private static final AppModule s_instance = new AppModule();

		public static ModuleInterface getInstance() {
			return s_instance;
		}

		private AppModule() {
			// Listing ServiceModule's instance here is the dependency the processor has to honour
			// by initializing ServiceModule first.
			super(new BaseInitializationManager(new ModuleInterface[] { ServiceModule.getInstance() }) {
				{
					getInitializationHelper().add(new Recorder("app"));
				}
			});
		}
	}

	/** A module whose initialization throws. */
	public static class FailingModule extends BaseModule {
		private static final FailingModule s_instance = new FailingModule();

		public static ModuleInterface getInstance() {
			return s_instance;
		}

		private FailingModule() {
			super(new BaseInitializationManager(null) {
				{
					getInitializationHelper().add(new BaseInitializable() {
						@Override
						protected void initialize(InitializationContext context) {
							// This exception is expected to surface from initialize as an
							// InitializationException whose message names FailingModule.
							throw new IllegalStateException("cannot start");
						}

						@Override
						protected void shutdown(InitializationContext context) {
						}
					});
				}
			});
		}
	}

	/** A module that needs FailingModule started first. */
	public static class NeedsFailingModule extends BaseModule {
		private static final NeedsFailingModule s_instance = new NeedsFailingModule();

		public static ModuleInterface getInstance() {
			return s_instance;
		}

		private NeedsFailingModule() {
			super(new BaseInitializationManager(new ModuleInterface[] { FailingModule.getInstance() }) {
				{
					getInitializationHelper().add(new Recorder("needs failing"));
				}
			});
		}
	}

	/** An application module that registers its commands at start-up and does the rest lazily. */
	public static class LazyAppModule extends BaseModule {
		/**
		 * Declared before s_instance so that it is already set when the LazyAppModule constructor
		 * adds it; in the reverse order, the helper would be handed null.
		 */
		static final Initializable COMMANDS = new Recorder("commands") {
			@Override
			public boolean hasCharacteristic(Initializable.CharacteristicEnum characteristic) {
				// Answering true only for REGISTER_COMMANDS is what lets this initializable run at
				// the eager stage, while "app work" waits for a command.
				return characteristic == Initializable.CharacteristicEnum.REGISTER_COMMANDS;
			}
		};

		private static final LazyAppModule s_instance = new LazyAppModule();

		public static ModuleInterface getInstance() {
			return s_instance;
		}

		private LazyAppModule() {
			super(new BaseInitializationManager(null) {
				{
					getInitializationHelper().add(COMMANDS);
					getInitializationHelper().add(new Recorder("app work"));
				}
			});
		}
	}

	/** Two modules that depend on each other. */
	static final ModuleInterface[] s_cycleADeps = new ModuleInterface[1];
	/**
	 * Both arrays start empty and are filled only after both CycleModules exist, because each
	 * module needs the other's instance.
	 */
	static final ModuleInterface[] s_cycleBDeps = new ModuleInterface[1];

	static class CycleModule extends BaseModule {
		CycleModule(ModuleInterface[] dependentModules) {
			super(new BaseInitializationManager(dependentModules) {
			});
		}
	}

	/**
	 * Writes a temporary module list with a leading # comment line and then one class name per
	 * line, and returns the file's URL; the file is deleted when the JVM exits.
	 */
	private static URL moduleList(String... lines) throws IOException {
		File file = File.createTempFile("modules", ".txt");
		file.deleteOnExit();
		Writer writer = new FileWriter(file);
		try {
			writer.write("# top-level modules\n");
			for (String line : lines) {
				writer.write(line + "\n");
			}
		} finally {
			writer.close();
		}
		return file.toURI().toURL();
	}

	@Test
	public void listedModulesStartAfterTheirDependenciesAndStopInReverse() throws Exception {
		URL list = moduleList(AppModule.class.getName(), ServiceModule.class.getName());

		ModuleInterface[] modules = ParallelModuleListLoader.loadModules(list);
		assertEquals(2, modules.length);
		assertTrue(Arrays.asList(modules).containsAll(
			Arrays.asList(AppModule.getInstance(), ServiceModule.getInstance())));

		// Hand the modules over dependent first (AppModule sorts before ServiceModule), so only
		// the dependency can put ServiceModule first.
		Arrays.sort(modules, new Comparator<ModuleInterface>() {
			public int compare(ModuleInterface m1, ModuleInterface m2) {
				return m1.getClass().getName().compareTo(m2.getClass().getName());
			}
		});
		// Cleared right before initializing, so events left by earlier tests do not count.
		s_events.clear();
		InitializationProcessorIntf processor =
			InitializationProcessorFactory.getInitializationProcessor(modules, "E5");
		ParallelInitializationContext context = new ParallelInitializationContext();
		processor.initialize(context);

		assertEquals(Arrays.asList("init service", "init app"), s_events);
		assertSame(InitializationState.INITAILIZED,
			AppModule.getInstance().getInitializationManager().getState());
		assertSame(InitializationState.INITAILIZED,
			ServiceModule.getInstance().getInitializationManager().getState());

		processor.shutdown(context);
		// Shutdown runs in reverse of the initialization order, so app stops before service.
		assertEquals(Arrays.asList("init service", "init app", "shutdown app", "shutdown service"),
			s_events);
	}

	@Test
	public void aListedClassThatDoesNotExistFailsTheLoad() throws Exception {
		String missing = "com.ebay.kernel.initialization.NoSuchModule";
		URL list = moduleList(ServiceModule.class.getName(), missing);
		try {
			ParallelModuleListLoader.loadModules(list);
			fail("a module list naming a missing class was loaded");
		} catch (InvalidClassException expected) {
			assertTrue(expected.toString(), expected.toString().contains(missing));
			// The second cause is expected to be the ClassNotFoundException raised while loading
			// the missing name.
			assertTrue(expected.getCause2() instanceof ClassNotFoundException);
		}
	}

	@Test
	public void aFailedModuleStopsTheInitializationBeforeItsDependents() throws Exception {
		s_events.clear();
		InitializationProcessorIntf processor = InitializationProcessorFactory.getInitializationProcessor(
			new ModuleInterface[] { NeedsFailingModule.getInstance() }, "E5-failing");
		try {
			processor.initialize(new ParallelInitializationContext());
			fail("a failed module did not fail the initialization");
		} catch (InitializationException expected) {
			assertTrue(String.valueOf(expected.getMessage()),
				String.valueOf(expected.getMessage()).contains(FailingModule.class.getName()));
		}
		// The failed module is left INITAILIZED_FAILED and its dependent never leaves PRISTINE.
		// FailingModule's own initializable records nothing, so an empty s_events also shows that
		// the dependent's recorder never ran.
		assertSame(InitializationState.INITAILIZED_FAILED,
			FailingModule.getInstance().getInitializationManager().getState());
		assertSame(InitializationState.PRISTINE,
			NeedsFailingModule.getInstance().getInitializationManager().getState());
		assertEquals(Collections.emptyList(), s_events);
	}

	@Test(expected = CycleInModulesException.class)
	public void modulesDependingOnEachOtherAreRejected() throws Exception {
		ModuleInterface a = new CycleModule(s_cycleADeps);
		ModuleInterface b = new CycleModule(s_cycleBDeps);
		s_cycleADeps[0] = b;
		s_cycleBDeps[0] = a;
		// The processor is only constructed, never initialized, so the expected
		// CycleInModulesException has to come from its constructor.
		new ParallelInitializationProcessor(new ModuleInterface[] { a }, "E5-cycle") {
		};
	}

	@Test
	public void lazyInitializationRegistersCommandsFirstAndInitializesTheRestOnTheFirstCommand()
		throws Exception {
		s_events.clear();
		ModuleInterface module = LazyAppModule.getInstance();
		// Only the REGISTER_COMMANDS initializable is expected to run at this point, which leaves
		// the module PRISTINE.
		LazyInitializationHelper.getInstance().doInitialize(new ParallelInitializationContext(),
			new ModuleInterface[] { module }, "E5-lazy");

		assertEquals(Arrays.asList("init commands"), s_events);
		assertSame(InitializationState.PRISTINE, module.getInitializationManager().getState());

		Object info = LazyAppModule.COMMANDS.getCharacteristicInfo(
			Initializable.CharacteristicEnum.REGISTER_COMMANDS);
		// Passing the commands initializable's info with a command name is expected to run the
		// module's remaining initializables, after which the module is INITAILIZED.
		LazyInitializationHelper.getInstance().initializeForCommand("E5Command", info);

		assertEquals(Arrays.asList("init commands", "init app work"), s_events);
		assertSame(InitializationState.INITAILIZED, module.getInitializationManager().getState());
	}
}
