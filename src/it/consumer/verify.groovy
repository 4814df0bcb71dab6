import java.lang.reflect.Modifier

// Loads the patched classes the way a consumer's code would and calls what the goal injected.
def loader = new URLClassLoader([new File(basedir, 'target/classes').toURI().toURL()] as URL[], (ClassLoader) null)
def target = loader.loadClass('demo.Target')
def instance = target.getConstructor().newInstance()
def call = { String name, Object receiver = instance -> target.getMethod(name).invoke(receiver) }

assert call('noop') == null
assert target.getMethod('wide', long, String, int[]).invoke(instance, 1L, 'x', new int[0]) == null
assert call('nothing', null) == null
assert call('greeting') == 'hello'
assert call('kept') == 'original'
assert call('replaced') == 'injected'
assert call('count', null) == 3
assert call('build', null) == 42L
assert call('ratio', null) == 0.5f
assert call('scale', null) == 2.5d
assert call('name', null) == 'compat'

assert Modifier.toString(target.getMethod('noop').modifiers) == 'public'
assert Modifier.toString(target.getMethod('nothing').modifiers) == 'public static'

assert new File(basedir, 'build.log').text.contains('[WARNING] Target class not found, skipping: demo.Missing')
